/*
 * Requests the storage permission group through PermissionUtils and sends the outcome to the
 * caller's listeners via PermissionCallback; a permission denied forever reaches neither listener.
 */
package app.utils

import android.Manifest
import polaris.downloader.utils.PermissionUtils

object PermissionHelper {

    fun requestStoragePermission(listener: GrantedListener, deniedListener: DeniedListener) {
        val utils = PermissionUtils.permission(*arrayOf(Manifest.permission_group.STORAGE))
        utils.callback(PermissionCallback(listener, deniedListener))
        utils.request()
    }

    interface GrantedListener {
        fun onGranted()
    }

    interface DeniedListener {
        fun onDenied()
    }
}
