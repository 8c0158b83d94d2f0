/*
 * Receives the storage permission result from PermissionsManager. On grant it opens
 * StorageSettingActivity from the fragment's activity, except above Android 10, where it does
 * nothing. A denial is ignored.
 */
package polaris.downloader.settings.fragment

import android.content.Intent
import android.os.Build
import com.anthonycr.grant.PermissionsResultAction
import polaris.downloader.settings.activity.StorageSettingActivity

class StoragePermissionRequester(val fragment: NewSettingsFragment) : PermissionsResultAction() {
    override fun onGranted() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) return
        val intent = Intent(fragment.activity, StorageSettingActivity::class.java)
        fragment.activity.startActivity(intent)
    }

    override fun onDenied(permission: String) {
    }
}
