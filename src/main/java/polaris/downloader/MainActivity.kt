/*
 * Runs on top of FacebookActivity and mostly updates the screen from stored preferences on each
 * resume. onResume may preload an interstitial ad and sets the toolbar overflow icon at once, then
 * again one second later. That later pass also switches the remove-ad and family menu icons for
 * reminders tied to the launch count and the days since first open. onResume then starts the
 * clipboard service and makes sure the download directory exists. onNewIntent closes the app on a
 * panic trigger and otherwise hands the intent to handleNewIntent.
 */
package polaris.downloader

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.CookieManager
import androidx.appcompat.widget.Toolbar
import io.reactivex.Completable
import io.reactivex.functions.Action
import io.reactivex.internal.operators.completable.CompletableFromAction
import java.io.File
import polaris.ad.adapters.AdLoader
import polaris.downloader.browser.activity.FacebookActivity
import polaris.downloader.service.ClipboardService
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R

class MainActivity : FacebookActivity() {

    override fun reload() {}

    /**
     * Deferred: the cookie setting is applied to the WebView CookieManager only when the
     * Completable is subscribed.
     */
    override fun updateCookiePreference(): Completable =
        CompletableFromAction(Action {
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(preferences!!.cookiesEnabled())
        })

    override fun isPrivateMode(): Boolean = false

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val action = event.action
        // Every event still reaches super.
        if (action == KeyEvent.ACTION_DOWN) {
            val ctrlPressed = event.isCtrlPressed
            if (ctrlPressed) {
                val keyCode = event.keyCode
            }
        }
        return super.dispatchKeyEvent(event)
    }

    protected override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
    }

    protected override fun onNewIntent(intent: Intent?) {
        val action = intent?.action
        // On the panic action, closeApp runs and the thrown exception ends the method, so
        // handleNewIntent and super.onNewIntent are not reached.
        if ("info.guardianproject.panic.action.TRIGGER" == action) {
            closeApp()
            throw NullPointerException()
        }
        handleNewIntent(intent)
        super.onNewIntent(intent)
    }

    protected override fun onPause() {
        super.onPause()
        reloadCurrentTab()
    }

    protected override fun onResume() {
        super.onResume()
        // Preloads only for users who are not ad-free, from the second launch on, and when more
        // than 30 * 60 * 1000 = 1,800,000 ms have passed since the last interstitial.
        if (!BrowserApp.instance?.hasSettings()!!) {
            if (BrowserApp.instance?.settings!!.launchCount >= 2) {
                if (System.currentTimeMillis() - BrowserApp.instance?.settings!!.lastInterstitialTime > 30 * 60 * 1000) {
                    AdLoader.getInstance("slot_download_insterstitial", this)
                        .preloadAds(this)
                }
            }
        }
        // Chooses the overflow icon right away: the red-dot icon from the third launch until the
        // hint is marked shown, and the default icon otherwise; return@run skips the default.
        run {
            if (preferences!!.launchCount >= 3) {
                if (!preferences!!.isMenuHintShown) {
                    val toolbar = findViewById<Toolbar?>(R.id.toolbar)
                    toolbar?.overflowIcon = (resources.getDrawable(R.drawable.ic_more_redpoint_24dp))
                    return@run
                }
            }
            val toolbar = findViewById<Toolbar?>(R.id.toolbar)
            toolbar?.overflowIcon = (resources.getDrawable(R.drawable.ic_more_vert_white_24dp))
        }
        (findViewById<Toolbar?>(R.id.toolbar) as ViewGroup?)?.postDelayed(
            Runnable {
                val curtime = System.currentTimeMillis()
                run {
                    // Ad-free users get the remove-ad item hidden. Otherwise the first reminder
                    // needs 12 launches and 4 days (345,600,000 ms) since the first open; it marks
                    // itself shown and skips the second check this time. The second reminder needs
                    // 28 launches and 9 days (777,600,000 ms).
                    if (!preferences!!.isAdFree) {
                        if (preferences!!.isFirstAdReminderShown || !preferences!!.isSecondAdReminderEnabled) {
                            val item = removeAdMenuItem
                            item?.setIcon(R.drawable.ic_facebook_remove_ad_white)
                        }
                        if (!preferences!!.isFirstAdReminderShown &&
                            preferences!!.launchCount >= 12 &&
                            curtime - preferences!!.firstOpenTime >= 4 * 24 * 3600 * 1000
                        ) {
                            val item = removeAdMenuItem
                            item?.setIcon(R.drawable.ic_remove_ad_back_red_24dp)
                            preferences!!.isFirstAdReminderShown = (true)
                            return@run
                        }
                        if (preferences!!.isSecondAdReminderEnabled &&
                            preferences!!.launchCount >= 28 &&
                            curtime - preferences!!.firstOpenTime >= 9 * 24 * 3600 * 1000
                        ) {
                            val item = removeAdMenuItem
                            item?.setIcon(R.drawable.ic_remove_ad_back_red_24dp)
                            preferences!!.setSecondAdReminderShown(true)
                        }
                    } else {
                        val item = removeAdMenuItem
                        item?.isVisible = (false)
                    }
                }
                // The hint is marked shown here and not in the block above, so from the next
                // resume on both places pick the default icons.
                if (preferences!!.launchCount >= 3) {
                    if (!preferences!!.isMenuHintShown) {
                        val toolbar = findViewById<Toolbar?>(R.id.toolbar)
                        toolbar?.overflowIcon = (resources.getDrawable(R.drawable.ic_more_redpoint_24dp))
                        val item = familyMenuItem
                        item?.setIcon(R.drawable.ic_widgets_red_24dp)
                        preferences!!.isMenuHintShown = (true)
                        return@Runnable
                    }
                }
                val toolbar = findViewById<Toolbar?>(R.id.toolbar)
                toolbar?.overflowIcon = (resources.getDrawable(R.drawable.ic_more_vert_white_24dp))
                val item = familyMenuItem
                item?.setIcon(R.drawable.ic_widgets_black_24dp)
            },
            1000
        )
        // Any failure to start the clipboard service is swallowed.
        try {
            startService(Intent(this, ClipboardService::class.java))
        } catch (exception: Exception) {
        }
        // Creates the download directory and any missing parents when it does not exist.
        val downloadDir = preferences!!.downloadDirectory
        if (!File(downloadDir).exists()) {
            File(preferences!!.downloadDirectory).mkdirs()
        }
    }
}
