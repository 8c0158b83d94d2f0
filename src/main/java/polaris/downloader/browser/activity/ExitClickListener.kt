/*
 * Decides what the exit button does. A pending URL guide dialog takes priority over exiting.
 * Otherwise, ad-free users, or users with the exit ad disabled, exit at once, and everyone else
 * may see a cached native ad in place of exiting.
 */
package polaris.downloader.browser.activity

import analytics.Analytics
import android.view.View
import polaris.ad.adapters.AdLoader
import polaris.downloader.BrowserApp
import app.utils.NetworkUtils

internal class ExitClickListener(private val browserActivity: FacebookActivity) : View.OnClickListener {

    override fun onClick(view: View) {
        if (FacebookActivity.checkUrlGuide(browserActivity)) {
            browserActivity.showUrlGuideDialog()
            return
        }

        Analytics.getInstance().logEvent("ad_appexit_come", null)

        Analytics.getInstance().logEvent("toolbar_exit_click", null)
        // Either preference alone is enough to skip the ad path and exit immediately.
        if (browserActivity.getPreferences()!!.isAdFree || !browserActivity.getPreferences()!!.isExitAdEnabled) {
            browserActivity.exitBrowser()
            Analytics.getInstance().logEvent("ad_appexit_ad_close", null)
        } else {
            Analytics.getInstance().logEvent("ad_appexit_ad_open", null)
            if (NetworkUtils.isNetworkConnected(BrowserApp.getInstance())) {
                Analytics.getInstance().logEvent("ad_appexit_with_network", null)
                // The downloads native slot is checked first and the home native slot second. When
                // an adapter is found, the method returns without calling exitBrowser here.
                val key = "slot_downloads_native"
                val adapter = AdLoader.getInstance(key, browserActivity)
                        .takeCachedAdapter("", true)
                if (adapter != null) {
                    FacebookActivity.showExitAd(browserActivity, adapter)
                    return
                }

                val homeAdapter = AdLoader.getInstance("slot_home_native", browserActivity)
                        .takeCachedAdapter("", true)
                if (homeAdapter != null) {
                    FacebookActivity.showExitAd(browserActivity, homeAdapter)
                    return
                }

                // Reached only when neither slot has a cached adapter.
                browserActivity.exitBrowser()
            } else {
                // When offline, no cached ad lookup is attempted at all.
                browserActivity.exitBrowser()
                Analytics.getInstance().logEvent("ad_appexit_with_no_network", null)
            }
        }
    }
}
