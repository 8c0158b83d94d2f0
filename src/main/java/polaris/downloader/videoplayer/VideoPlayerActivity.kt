/*
 * Plays a local or linked video full screen in MediaVideoPlayer, with a toolbar to share, open,
 * repost or copy the source link. onCreate resolves the path from the intent data or a
 * DownloadItemInfo extra and stores that item in a companion field the toolbar handlers read.
 * Playback follows the lifecycle: shouldReload makes the first onResume load the path, while
 * onPause saves the position and later resumes only seek. Saved-state methods keep the path and
 * position across recreation. The overridden finish posts an exit event, may reopen FilesActivity,
 * and may show an exit interstitial before closing.
 */
package polaris.downloader.videoplayer

import android.annotation.TargetApi
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import app.analytics.AnalyticsLogger
import bus.RxBus
import analytics.Analytics
import app.utils.MediaPathUtils
import app.utils.NetworkUtils
import polaris.ad.adapters.AdLoader
import polaris.downloader.BrowserApp
import polaris.downloader.base.BaseActivity
import polaris.downloader.browser.activity.FacebookActivity
import polaris.downloader.browser.activity.FilesActivity
import polaris.downloader.dialog.DialogHelper
import polaris.downloader.download.DownloadItemInfo
import java.io.File
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R

class VideoPlayerActivity : BaseActivity() {

    //region variables
    private var mediaPlayer: MediaVideoPlayer? = null
    /**
     * Resolved in onCreate from the intent data or the item's file path, then possibly replaced by
     * saved state. An empty value means nothing is loaded.
     */
    private var videoPath: String? = null
    /**
     * True when the intent's fromNotify extra is set; finish then opens FilesActivity.
     */
    private var openedFromNotify: Boolean = false
    /**
     * Playback offset passed to seekTo on resume; set from saved state or by onPause.
     */
    private var position = 0
    /**
     * True from onCreate until the first onPause, so only the first onResume calls setVideoPath.
     */
    private var shouldReload = false
    private val videoSourceKey = "EXTRA_VIDEO_SOURCE"
    /**
     * Fallback when the intent has no EXTRA_VIDEO_SOURCE extra.
     */
    private val defaultSourceValue = 5
    /**
     * Key for the saved video path, used by onCreate, onSaveInstanceState and
     * onRestoreInstanceState.
     */
    private val fileUrlKey = "FILE_URL"
    /**
     * Key for the saved playback position, used by the same three methods.
     */
    private val positionKey = "CURRENT_POSITION"
    /**
     * Toolbar view; it must be found before adjustToolbarMargin runs, because that method
     * dereferences it.
     */
    private var toolBar : View? = null
    //endregion

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private fun hideSystemUi() {
        // Enables sticky immersive mode.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                // Set the content to appear under the system bars so that the
                // content doesn't resize when the system bars hide and show.
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                // Hide the nav bar and status bar
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    /**
     * Sets the toolbar's top margin to 40 pixels in portrait and 0 in landscape; other orientation
     * values leave the margin unchanged. It assumes the toolbar sits in a ConstraintLayout.
     */
    private fun adjustToolbarMargin() {
        val configuration = resources.configuration //Get the configuration information
        when (configuration.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> {  // vertical screen
                var marginLayoutParams = toolBar?.layoutParams as ConstraintLayout.LayoutParams
                marginLayoutParams.setMargins(0, 40, 0, 0)
                toolBar!!.layoutParams = marginLayoutParams
            }
            Configuration.ORIENTATION_LANDSCAPE -> { //horizontal screen
                var marginLayoutParams = toolBar?.layoutParams as ConstraintLayout.LayoutParams
                marginLayoutParams.setMargins(0, 0, 0, 0)
                toolBar!!.layoutParams = marginLayoutParams
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            // Go back to fullscreen once the status bar becomes visible again.
            if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                // Reapplies the immersive flags whenever the fullscreen bit is cleared, for
                // example after a swipe reveals the bars.
                enterFullscreen(this)
            }
        }
        hideSystemUi()
        setContentView(R.layout.mp_video_player_activity)
        try {
            openedFromNotify = intent.getBooleanExtra("fromNotify", false)
            // Same ad gate as finish: the video-play interstitial is preloaded only when
            // hasSettings is false and the ad level is at least 1.
            if (!BrowserApp.getInstance()?.hasSettings()!! && BrowserApp.getInstance()?.getConfig()!!.getAdLevel() >= 1) {
                AdLoader.getInstance("slot_videoplay_insterstitial", this).preloadAds(this)
            }
            val activity = FacebookActivity.getInstance()
            if (activity != null) {
                val handler = activity!!.uiHandler
                // Sends empty message 119 to the FacebookActivity handler, but only if that
                // activity has a live instance; any exception here is dropped.
                handler?.sendEmptyMessage(119)
            }
        } catch (ignored: Exception) {
        }
        try {
            val download = intent.getBooleanExtra("from_download_notify", false)
            val bg = intent.getBooleanExtra("from_download_noti_bg", false)
            // A download-notification launch logs one event by source: bg false gives
            // download_complete_noti_click, and bg true gives download_complete_notibg_click.
            if (download) {
                if (bg == false) {
                    Analytics.getInstance().logEvent("download_complete_noti_click",null)
                } else {
                    Analytics.getInstance().logEvent("download_complete_notibg_click",null)
                }
            }

        } catch (ignored: Exception) {

        }

        // Only the position survives from this restore, because videoPath is reassigned from the
        // intent a few lines below.
        if (savedInstanceState != null) {
            videoPath = savedInstanceState.getString(fileUrlKey)
            position = savedInstanceState.getInt(positionKey)
        }

        toolBar = findViewById(R.id.tool_bar)

        mediaPlayer = findViewById(R.id.media_player)
        // Leaving fullscreen in the player is treated as closing the screen through onBackPressed;
        // the other callbacks do nothing or return false.
        mediaPlayer!!.setListener(object : MediaVideoPlayer.VideoPlayerListener {
            override fun inFullscreen(): Boolean {
                return false
            }

            override fun onCompletion() {
            }

            override fun changeFullscreen(isFullscreen: Boolean) {
                onBackPressed()
            }

            override fun pictureInPicture() {

            }

            override fun onHorizontal(horizontal: Boolean) {
            }
            override fun onError(): Boolean {
                return false
            }
        })

        // Gives the player this activity and the toolbar view.
        mediaPlayer!!.attachHost(this, toolBar)
        videoPath = MediaPathUtils.getFilePath(this, intent.data)
        val fileInfo = intent.getSerializableExtra(KEY_FILE) as DownloadItemInfo?
        if (TextUtils.isEmpty(videoPath)) {
            // When the intent data gives no path, the path falls back to the item's file path.
            videoPath = if ((fileInfo == null)) null else fileInfo.mFilePath
        }
        // Stores the item in the companion field, shared by every instance, that the copy and
        // repost handlers read.
        setCurrentInfo(fileInfo)
        shouldReload = true
        val type = intent.getIntExtra(videoSourceKey, defaultSourceValue)

        if (TextUtils.isEmpty(videoPath)) {
            // Calls the base finish directly, skipping the exit event and ad flow in this class's
            // finish; the rest of onCreate still runs.
            super.finish()
        }
        shouldReload = true
        // Copy and repost need the item, so their buttons are hidden when there is none.
        if(currentInfo == null){
            (findViewById<ImageView>(R.id.tool_copy)).visibility = View.GONE
            (findViewById<ImageView>(R.id.tool_repost)).visibility = View.GONE
        }
        (findViewById<ImageView>(R.id.tool_hashtag)).visibility = View.GONE
        (findViewById<ImageView>(R.id.tool_open_in_instagram)).visibility = View.GONE
        (findViewById<ImageView>(R.id.tool_open)).visibility = View.GONE
        (findViewById<ImageView>(R.id.tool_back)).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {
                finish()
            }
        })
        var shareButton = findViewById<ImageView>(R.id.tool_share)
        if(shareButton != null) {
            shareButton.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        Analytics.getInstance().logEvent("downloaded_action", "action", "play_share")
                        val activity = this@VideoPlayerActivity
                        // Reads the current path at click time, so a path restored after onCreate
                        // is the one shared.
                        val videoPath = getVideoPath(activity)
                        try {
                            // A local file is shared through the app's FileProvider, so the
                            // receiving app can read it; a URL is shared as it is.
                            val uri = if (videoPath != null && videoPath.startsWith("/"))
                                FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", File(videoPath))
                            else Uri.parse(videoPath)
                            val share = Intent(Intent.ACTION_SEND)
                            // The MIME type comes from the URI's path; anything MediaPathUtils
                            // does not call a video is sent as an image.
                            val type = if (MediaPathUtils.isVideo(uri.path)) "video/*" else "image/*"
                            share.type = type
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            share.putExtra(Intent.EXTRA_STREAM, uri)
                            activity.startActivity(Intent.createChooser(share, activity.getString(R.string.action_share)))
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })
        }

        var openButton = findViewById<ImageView>(R.id.tool_open)
        if(openButton != null) {
            openButton.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        Analytics.getInstance().logEvent("downloaded_action", "action", "play_open")
                        val activity = this@VideoPlayerActivity
                        val path = getVideoPath(activity)
                        try {
                            // The path is parsed as given, without FileProvider, unlike the share
                            // handler.
                            val uri = Uri.parse(path)
                            val open = Intent(Intent.ACTION_VIEW)
                            val subject = activity.getString(R.string.video_player_view_with)
                            val type = if (MediaPathUtils.isVideo(uri.path)) "video/*" else "image/*"
                            open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            // setData alone would clear the type, so both are set together.
                            open.setDataAndType(uri, type)
                            open.putExtra(Intent.EXTRA_SUBJECT, subject)
                            // The subject string serves as both the extra and the chooser title.
                            activity.startActivity(Intent.createChooser(open, subject))
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })
        }

        var repostButton = findViewById<ImageView>(R.id.tool_repost)
        if(repostButton != null) {
            repostButton.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        Analytics.getInstance().logEvent("downloaded_action", "action", "play_repost")
                        // Reached only while the button is visible; onCreate hides it when
                        // currentInfo is null.
                        DialogHelper.showShareDialog(this@VideoPlayerActivity, R.layout.repost_layout, currentInfo!!)
                    }
                })
        }

        (findViewById<ImageView>(R.id.tool_copy)).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Analytics.getInstance().logEvent("downloaded_action", "action", "play_caption")
                val clipboard = (BrowserApp.getInstance()!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                // Copies the item's website link to the clipboard, then shows a toast through the
                // application context.
                clipboard.setText(if (currentInfo == null) null else currentInfo!!.mWebsite)
                Toast.makeText(BrowserApp.getInstance(), this@VideoPlayerActivity.getString(R.string.link), Toast.LENGTH_LONG)
                        .show()
            }
        })
        Analytics.getInstance().logEvent("downloaded_play_show",null)
        Analytics.getInstance().logEvent("downloaded_play_show")
        adjustToolbarMargin()
    }

    /**
     * Runs for the back button, the toolbar back button and the player's fullscreen exit. Each
     * branch below calls super.finish exactly once, after any ad is shown.
     */
    override fun finish() {
        Analytics.getInstance().logEvent("video_play_exit",null)
        if(mediaPlayer != null){
            // Posts the player to RxBus subscribers before the activity closes.
            RxBus.getInstance().post(PlayerExitEvent(mediaPlayer!!))
        }
        if (openedFromNotify) {
            val extras = Bundle()
            val intent = Intent(this@VideoPlayerActivity, FilesActivity::class.java)
            // Opens FilesActivity on tab index 1 when the player was opened from a notification.
            intent.putExtra("TAB_INDEX", 1)
            intent.putExtras(extras)
            startActivity(intent)
        }

        Analytics.getInstance().logEvent("ad_videoexit_come",null)
        if (!BrowserApp.getInstance()?.hasSettings()!! && BrowserApp.getInstance()?.getConfig()!!.getAdLevel() >= 1) {
            Analytics.getInstance().logEvent("ad_videoexit_ad_open",null)
            if (NetworkUtils.isNetworkConnected(BrowserApp.getInstance())) {
                Analytics.getInstance().logEvent("ad_videoexit_with_network",null)
                val list = ArrayList<String?>()
                list.add("ab_interstitial_h")
                list.add("ab_interstitial_m")
                list.add("lovin_media_interstitial")
                list.add("ab_interstitial")
                // Same lookup as in GalleryActivity: four candidates across three slots, with the
                // slot preloaded in onCreate listed first.
                val adapter = AdLoader.findAdapter(BrowserApp.getInstance(),list,true,"slot_videoplay_insterstitial", "slot_muti_insterstitial","slot_download_insterstitial")
                if (adapter == null) {
                    super.finish()
                } else {
                    // slot_videoplay logs ad_videoexit_adshow, slot_download logs
                    // ad_videoexit_adshow_tab, and any other slot logs ad_videoexit_adshow_muti.
                    if (adapter.getSlotName() == "slot_videoplay_insterstitial") {
                        AnalyticsLogger.sharedInstance.logAdEvent(adapter,"ad_videoexit_adshow")
                    } else if (adapter.getSlotName() == "slot_download_insterstitial") {
                        AnalyticsLogger.sharedInstance.logAdEvent(adapter,"ad_videoexit_adshow_tab")
                    } else {
                        AnalyticsLogger.sharedInstance.logAdEvent(adapter,"ad_videoexit_adshow_muti")
                    }
                    AdLoader.registerClickEvent(adapter, "ad_videoexit_adclick")
                    // The ad is shown on this activity, and the base finish is called right after.
                    adapter.show(this, "ad_videoexit")
                    super.finish()
                }
            } else {
                Analytics.getInstance().logEvent("ad_videoexit_with_no_network",null)
                super.finish()
            }
        } else {
            Analytics.getInstance().logEvent("ad_videoexit_ad_close",null)
            super.finish()
        }

    }

    /**
     * Android calls this only for configuration changes the activity handles itself, so the
     * player's screen size, info dialog margin and toolbar margin are recomputed here instead of
     * by recreation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (mediaPlayer != null) {
            mediaPlayer!!.updateScreenSize()
            mediaPlayer!!.adjustInfoDialogMargin()
            adjustToolbarMargin()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Regaining focus, for example after a dialog closes, reapplies immersive mode.
            hideSystemUi()
        }
    }

    override fun onPause() {
        super.onPause()
        // Pauses before reading the position, so the saved offset is where playback stopped.
        mediaPlayer!!.pausePlayback(false)
        position = mediaPlayer!!.getCurrentPosition()
        // Makes the next onResume seek within the already loaded video instead of calling
        // setVideoPath again.
        shouldReload = false
    }

    override fun onResume() {
        // The first resume after onCreate loads the path and seeks to the restored position (0 on a
        // fresh start). Later resumes seek to the saved position. An empty path does nothing.
        super.onResume()
        if (!TextUtils.isEmpty(videoPath)) {
            if (shouldReload) {
                mediaPlayer!!.setVideoPath(videoPath!!)
                mediaPlayer!!.seekTo(position)
            } else {
                mediaPlayer!!.seekTo(position)
                mediaPlayer!!.refreshLayout()
            }
        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(fileUrlKey, videoPath)
        // Saves the player's live position, not the position field, which may still hold an older
        // value.
        outState.putInt(positionKey, mediaPlayer!!.getCurrentPosition())
        super.onSaveInstanceState(outState)
    }

    /**
     * Android calls this after onStart and before onResume, so the saved path and position replace
     * those from the intent before onResume uses them.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        videoPath = savedInstanceState.getString(fileUrlKey)
        position = savedInstanceState.getInt(positionKey)
        super.onRestoreInstanceState(savedInstanceState)
    }

    companion object {
        /**
         * A single static slot shared by all instances, set in onCreate and read by the copy and
         * repost handlers; a later launch overwrites it.
         */
        private var currentInfo: DownloadItemInfo? = null
        private val KEY_FILE = "extra_file"
        const val defaultCount = 0

        fun getVideoPath(activity: VideoPlayerActivity): String? {
            // Gives the toolbar handlers the path as it is at call time.
            return activity.videoPath
        }

        fun enterFullscreen(activity: VideoPlayerActivity) {
            // Lets the system-UI listener reapply the private immersive flags.
            activity.hideSystemUi()
        }

        fun getCurrentInfo(): DownloadItemInfo? {
            return currentInfo
        }

        fun setCurrentInfo(info: DownloadItemInfo?) {
            // Replaces the shared item for every instance; null hides nothing by itself, because
            // onCreate checks it separately.
            currentInfo = info
        }
    }

}
