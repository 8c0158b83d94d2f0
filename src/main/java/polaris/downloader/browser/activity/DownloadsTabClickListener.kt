/*
 * Handles a click on the downloads tab by logging analytics, opening FilesActivity at tab index 1,
 * scheduling the delayed badge runnable, marking the downloads tab as no longer new, and then
 * asking the helper for a tab interstitial. Any exception is swallowed, so a failure at one step
 * silently skips all the steps after it.
 */
package polaris.downloader.browser.activity

import analytics.Analytics
import android.content.Intent
import android.view.View
import android.widget.Button
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R

internal class DownloadsTabClickListener(private val browserActivity: FacebookActivity) :
    View.OnClickListener {

  override fun onClick(v: View) {
    try {
      Analytics.getInstance().logEvent("home_downloads_tab_click", null)
      val intent = Intent(browserActivity, FilesActivity::class.java)
      // Index 1 is what this listener passes; the URL tab listener passes 0 to the same activity.
      intent.putExtra("TAB_INDEX", 1)
      browserActivity.startActivity(intent)
      // After 200 ms the runnable clears the badge flag and shows the badge.
      browserActivity.findViewById<Button>(R.id.downloads).postDelayed(DownloadsTabDelayRunnable(browserActivity), 200L)
      browserActivity.getPreferences()!!.setDownloadsTabNew(false)
      Analytics.getInstance().logEvent("ad_tab_come_downloads", null)
      FacebookActivity.helper.showTabInterstitial(browserActivity)
    } catch (e: Exception) {
    }
  }

  /**
   * Runs on the UI thread; a null badge is skipped.
   */
  class DownloadsTabDelayRunnable(private val activity: FacebookActivity) : Runnable {
    override fun run() {
      FacebookActivity.helper.setDownloadBadgeShown(false)
      activity.getDownloadBadge()?.setShown(true)
    }

  }
}
