/*
 * Handles the retry click on the network error screen: it reloads the current tab when one exists
 * and always hides the error layout, even when there is no tab to reload.
 */
package polaris.downloader.browser.activity

import android.view.View
import android.widget.RelativeLayout
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R

class NetworkErrorRetryListener(private val facebookActivity: FacebookActivity) :
    View.OnClickListener {
    override fun onClick(v: View) {
        val tab = facebookActivity.tabsManager.currentTab()

        tab?.reload()

        facebookActivity.findViewById<RelativeLayout>(R.id.network_error).visibility =
            View.GONE
    }

}
