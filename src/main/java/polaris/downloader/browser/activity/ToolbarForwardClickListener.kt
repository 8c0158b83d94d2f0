/*
 * Moves the current tab forward in its history on a toolbar click. Nothing happens when there is
 * no current tab or it cannot go forward.
 */
package polaris.downloader.browser.activity

import analytics.Analytics
import android.view.View

internal class ToolbarForwardClickListener(private val browserActivity: FacebookActivity) :
        View.OnClickListener {

    override fun onClick(v: View) {
        Analytics.getInstance().logEvent("toolbar_forward_click", null)
        val currentTab = browserActivity.tabsManager.currentTab()
        if (currentTab?.canGoForward() == true) {
            currentTab.goForward()
        }
    }
}
