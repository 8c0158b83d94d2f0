/*
 * Handles a click on the guide's browse button: it hides the guide, logs the click, loads the
 * mobile Facebook home page, focuses the current tab if there is one and saves the guide as
 * dismissed; a null preferences object throws at that last step.
 */
package polaris.downloader.browser.activity

import analytics.Analytics
import android.view.View
import android.widget.ScrollView
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R

class GuideBrowseClickListener(private val facebookActivity: FacebookActivity) :
    View.OnClickListener {
    override fun onClick(v: View) {
        facebookActivity.findViewById<ScrollView>(R.id.guide).visibility = View.GONE
        Analytics.getInstance().logEvent("home_browsefacebook_click")
        FacebookActivity.loadUrl(facebookActivity, "https://m.facebook.com/")
        val tab = facebookActivity.tabsManager.currentTab()
        if (tab != null) {
            tab.focusPage()
        }
        facebookActivity.getPreferences()!!.setGuideDismissed(true)
    }
}
