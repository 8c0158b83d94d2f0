/*
 * Handles the toolbar back button. With no current tab it only logs the click. A shown tab goes
 * back in its history, or closes the browser when it has no history. A hidden tab is closed if
 * other tabs remain; otherwise the browser closes.
 */
package polaris.downloader.browser.activity

import analytics.Analytics
import android.view.View

class ToolbarBackClickListener(private val facebookActivity: FacebookActivity) :
    View.OnClickListener {
    override fun onClick(v: View) {
        Analytics.getInstance().logEvent("toolbar_back_click", null)
        val tabCount = facebookActivity.tabsManager.tabCount()
        val tab = facebookActivity.tabsManager.currentTab() ?: return
        if (tab.isShown()) {
            if (!tab.canGoBack()) {
                facebookActivity.closeBrowser()
            } else
                tab.goBack()
        } else if (tabCount > 1) {
            facebookActivity.tabCloseClicked(tab)
        } else {
            facebookActivity.closeBrowser()
        }
    }
}
