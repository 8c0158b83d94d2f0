/*
 * Settings screen that inflates its layout, binds views through ButterKnife and sets the toolbar
 * title. The toolbar's navigation icon closes the screen, and any options menu item reopens
 * MainActivity before closing this screen. Permission results are passed to PermissionsManager.
 */
package polaris.downloader.instagram.settings.activity

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.widget.Toolbar

import butterknife.ButterKnife

import com.anthonycr.grant.PermissionsManager

import polaris.downloader.MainActivity
import polaris.downloader.base.BaseActivity

import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R

class NewSettingsActivity : BaseActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_setting)
        ButterKnife.bind(this)

        findViewById<Toolbar>(R.id.toolbar).setTitle(R.string.settings)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(this)
    }
    /**
     * Only the toolbar navigation is attached to this listener, so any click closes the screen.
     */
    override fun onClick(view: View?) {
        finish()
    }

    /**
     * Every item is handled the same way whatever its id, and returning true marks it as consumed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
