/*
 * Loads the Facebook mobile home page through FacebookActivity.loadUrl, then also calls loadHome
 * on the current tab when one exists.
 */
package polaris.downloader.browser.activity

import analytics.Analytics
import android.view.View

internal class ToolbarHomeClickListener(private val browserActivity: FacebookActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        Analytics.getInstance().logEvent("toolbar_home_click", null)
        FacebookActivity.loadUrl(browserActivity, "https://m.facebook.com/")
        browserActivity.tabsManager.currentTab()?.loadHome()
    }
}
