/*
 * Reloads the current tab on a toolbar click, doing nothing when no tab is current, and then logs
 * the click.
 */
package polaris.downloader.browser.activity

import analytics.Analytics
import android.view.View

internal class ToolbarRefreshClickListener(private val activity: FacebookActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        activity.tabsManager.currentTab()?.reload()
        Analytics.getInstance().logEvent("toolbar_refresh_click", null)
    }
}
