/*
 * Shows one downloaded item full screen in a pager and runs an exit flow that may display an
 * interstitial ad. start packs the item into an intent under KEY_FILE. onCreate reads it back,
 * wraps it in a one-element list for GalleryAdapter, and preloads the video-play interstitial slot
 * when ads are enabled. Back, the toolbar home button and other finish calls all go through the
 * overridden finish, which logs analytics, may show an ad found by AdLoader, and then closes. The
 * toolbar menu shares the file, copies its source link or opens a repost dialog, all from
 * fileInfo.
 */
package polaris.downloader.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import app.gallery.GalleryAdapter
import analytics.Analytics
import app.analytics.AnalyticsLogger
import app.utils.NetworkUtils
import app.utils.ShareUtils
import polaris.ad.adapters.AdLoader
import polaris.downloader.BrowserApp
import polaris.downloader.base.BaseActivity
import polaris.downloader.dialog.DialogHelper
import polaris.downloader.download.DownloadItemInfo
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R

class GalleryActivity : BaseActivity() {
    private var toolbar: Toolbar? = null
    private var viewPager: GalleryViewPager? = null
    /**
     * The item passed in through the intent, read by every menu action.
     */
    private var fileInfo: DownloadItemInfo? = null
    private var adapter: GalleryAdapter? = null
    private var menu: Menu? = null
    /**
     * Holds only fileInfo, so the pager has exactly one page.
     */
    private val fileList = ArrayList<DownloadItemInfo>()

    /**
     * Every exit path ends here, so the analytics and the exit ad run before the activity closes;
     * super.finish always runs last, whichever branch is taken.
     */
    override fun finish() {
        Analytics.getInstance().logEvent("ad_videoexit_come",null)

        // Ads are considered only when hasSettings is false and the config's ad level is at least
        // 1. For example, an ad level of 0 skips to the ad_videoexit_ad_close event.
        if (!BrowserApp.getInstance()?.hasSettings()!! && BrowserApp.getInstance()?.getConfig()!!.getAdLevel() >= 1) {
            Analytics.getInstance().logEvent("ad_videoexit_ad_open",null)
            if (NetworkUtils.isNetworkConnected(BrowserApp.getInstance())) {
                Analytics.getInstance().logEvent("ad_videoexit_with_network",null)
                val list = ArrayList<String?>()
                list.add("ab_interstitial_h")
                list.add("ab_interstitial_m")
                list.add("lovin_media_interstitial")
                list.add("ab_interstitial")
                // Asks AdLoader for an adapter from the four listed candidates across three slots;
                // the first slot is the one preloaded in onCreate.
                val adapter = AdLoader.findAdapter(BrowserApp.getInstance(),list,true,"slot_videoplay_insterstitial", "slot_muti_insterstitial","slot_download_insterstitial")
                if (adapter == null) {
                } else {
                    // The slot of the adapter found picks the show event: slot_videoplay gives
                    // ad_videoexit_adshow, slot_download gives ad_videoexit_adshow_tab, and any
                    // other slot, such as slot_muti, gives ad_videoexit_adshow_muti.
                    if (adapter.getSlotName() == "slot_videoplay_insterstitial") {
                        AnalyticsLogger.sharedInstance.logAdEvent(adapter,"ad_videoexit_adshow")
                    } else if (adapter.getSlotName() == "slot_download_insterstitial") {
                        AnalyticsLogger.sharedInstance.logAdEvent(adapter,"ad_videoexit_adshow_tab")
                    } else {
                        AnalyticsLogger.sharedInstance.logAdEvent(adapter,"ad_videoexit_adshow_muti")
                    }
                    // The click event is registered before show so a click on the displayed ad is
                    // logged.
                    AdLoader.registerClickEvent(adapter, "ad_videoexit_adclick")
                    adapter.show(this, "ad_videoexit")
                }
            } else {
                Analytics.getInstance().logEvent("ad_videoexit_with_no_network",null)
            }
        } else {
            Analytics.getInstance().logEvent("ad_videoexit_ad_close",null)
        }
        super.finish()
    }

    override fun onBackPressed() {
       // Sends back presses through finish so they get the same exit-ad flow as the home button.
       finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.gallery_activity_layout)
        title = ""
        val decorView = window.decorView
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        // The window fullscreen flag hides the status bar even though the decor view's visibility
        // was just reset to visible.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        Analytics.getInstance().logEvent("image_view_show",null)
        var adContainer = findViewById<LinearLayout>(R.id.native_container)
        viewPager = findViewById<GalleryViewPager>(R.id.vp_images)
        toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar!!.setTitleTextColor(Color.parseColor("#ffffff"))
        // setSupportActionBar must come first; otherwise getSupportActionBar returns null and the
        // next two lines throw.
        setSupportActionBar(toolbar)
        getSupportActionBar()!!.setHomeButtonEnabled(true)
        getSupportActionBar()!!.setDisplayHomeAsUpEnabled(true)

        // Reads the item that start stored under the same KEY_FILE key.
        fileInfo = intent.getSerializableExtra(KEY_FILE) as DownloadItemInfo?
        if (fileInfo == null) {
            // Calls the base finish directly, so a missing item closes the screen without the exit
            // analytics or ad in this class's finish.
            super.finish()
        } else {
            fileList.add(fileInfo!!)
            // The empty callback ignores the adapter's close requests.
            adapter = GalleryAdapter(this, fileList, EmptyGalleryCallback)
            viewPager!!.setAdapter( adapter!!)
            viewPager!!.addOnPageChangeListener(GalleryPageListener())

        }
        if (!BrowserApp.getInstance()?.hasSettings()!! && BrowserApp.getInstance()?.getConfig()!!.getAdLevel() >= 1) {
            // Preloads the slot that finish later looks up first, so an ad may be ready on exit.
            AdLoader.getInstance("slot_videoplay_insterstitial", this).preloadAds(this)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.gallery_menu, menu)
        // Keeps the inflated menu on the activity.
        this.menu = menu

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The up arrow closes through finish, so it also runs the exit-ad flow.
            finish()
            return super.onOptionsItemSelected(item)
        }
        when (item.itemId) {
            R.id.share -> {
                val filePath = if (fileInfo == null) null else fileInfo!!.mFilePath
                // Hands the downloaded file's path to ShareUtils.
                ShareUtils.shareFile(this, filePath!!, null)
            }
            // Any exception from the clipboard is caught and dropped, so no toast is shown in that
            // case.
            R.id.copy -> try {
                val clipboard = (BrowserApp.getInstance()!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                // Copies the item's website link, not its file path.
                clipboard.setText(if (fileInfo == null) null else fileInfo!!.mWebsite)
                Toast.makeText(this, getString(R.string.link), Toast.LENGTH_LONG)
                        .show()
            } catch (ex: Exception) {
            }
            R.id.repost -> {
                // Opens the shared repost dialog for this item.
                DialogHelper.showShareDialog(this, R.layout.repost_layout, fileInfo!!)

            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
    }

    companion object {
        /**
         * Shared by start and onCreate, so both must use the same key.
         */
        private val KEY_FILE = "extra_file"
        const val defaultIndex = 0

        @JvmStatic
        fun start(activity: Activity?, fileInfo: DownloadItemInfo) {
            val intent = Intent()
            intent.setClass(activity!!, GalleryActivity::class.java)
            intent.putExtra(KEY_FILE, fileInfo)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(intent)
        }
    }
}
