/*
 * Click handler that logs an analytics event and then starts NewSettingsActivity from the host
 * activity, whichever view was tapped.
 */
package polaris.downloader.browser.activity

import android.content.Intent
import android.view.View
import analytics.Analytics
import polaris.downloader.instagram.settings.activity.NewSettingsActivity

/**
 * The settings tab: opens the settings screen, as the menu's setting item does.
 */
internal class SettingsClickListener(private val activity: FacebookActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        // Logged with no parameters, before the new activity is started.
        Analytics.getInstance().logEvent("home_settings_tab_click", null)
        activity.startActivity(Intent(activity, NewSettingsActivity::class.java))
    }
}
