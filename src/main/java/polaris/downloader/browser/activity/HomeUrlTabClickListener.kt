/*
 * Opens FilesActivity at tab index 0 when the URL tab is clicked, logs analytics around the
 * launch, and then requests a tab interstitial. Exceptions are swallowed, so a failure skips the
 * remaining steps.
 */
package polaris.downloader.browser.activity

import analytics.Analytics
import android.content.Intent
import android.view.View

internal class HomeUrlTabClickListener(private val browserActivity: FacebookActivity) :
    View.OnClickListener {

  override fun onClick(v: View) {
    try {
      Analytics.getInstance().logEvent("home_url_tab_click", null)
      val intent = Intent(browserActivity, FilesActivity::class.java)
      intent.putExtra("TAB_INDEX", 0)
      browserActivity.startActivity(intent)
      Analytics.getInstance().logEvent("ad_tab_come_url", null)
      FacebookActivity.helper.showTabInterstitial(browserActivity)
      Analytics.getInstance().logEvent("downloadwithlink_show")
    } catch (e: Exception) {
    }
  }
}
