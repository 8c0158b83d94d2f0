/*
 * Runs the main browser screen of a video downloader. onCreate wires injected schedulers, a
 * TabsManager and a BrowserPresenter together, and from then on the presenter drives tab creation,
 * switching and URL loading while this class places tab views, the toolbar and fullscreen video on
 * screen. Around the browser it adds a guide screen, native and interstitial ads, and rating,
 * invite and ad-free reward dialogs, each throttled by counters and timestamps in preferences that
 * share one last-dialog time. Videos found in the current tab reach the static download helpers
 * and DownloadStarter, either through the sniff listener or through uiHandler messages. Back
 * presses and closeBrowser form a staged exit: URL guide dialog, guide screen, exit ad, then
 * exitBrowser.
 */
package polaris.downloader.browser.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.CustomViewCallback
import android.webkit.WebStorage
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import butterknife.ButterKnife

import com.anthonycr.grant.PermissionsManager
import com.anthonycr.progress.AnimatedProgressBar
import com.google.gson.Gson

import java.io.IOException
import java.math.BigDecimal
import java.util.Locale

import javax.inject.Inject

import kotlin.jvm.internal.Ref
import kotlin.system.exitProcess

import polaris.ad.adapters.AdLoader
import polaris.ad.adapters.IAdAdapter
import polaris.downloader.BrowserApp
import polaris.downloader.browser.BrowserPresenter
import polaris.downloader.browser.TabsManager
import polaris.downloader.browser.BrowserView
import polaris.downloader.browser.TabStateStack
import polaris.downloader.dialog.DialogHelper
import polaris.downloader.dialog.DialogOption
import polaris.downloader.dialog.DialogUtils
import polaris.downloader.dialog.FBDialogBuilder
import polaris.downloader.download.DownloadStarter
import polaris.downloader.download.Request
import polaris.downloader.five_stars.FiveStarDialg
import polaris.downloader.instagram.settings.activity.NewSettingsActivity
import polaris.downloader.utils.AppUtils
import polaris.downloader.view.AdContainer
import polaris.downloader.view.BlankTabInitializer
import polaris.downloader.view.DownloadBadgeView
import polaris.downloader.view.NewTabRequest
import polaris.downloader.view.BrowserTab as WebTab

import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R

import adlistener.AdLoadListener
import analytics.Analytics
import interpolation.EaseInterpolator
import ads.dialog.AdFreeDialog
import ads.dialog.BillingManager
import app.util.removeFromParent
import links.LinkUtils
import logging.Logger
import security.SslState
import browser.UIController
import io.reactivex.Completable
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import app.analytics.AnalyticsLogger
import update.UpdateConfig
import app.update.UpdateCheckTask
import app.utils.AdViewBinder
import app.utils.NetworkUtils
import app.utils.PermissionHelper
import app.utils.ProxyUtils
import app.utils.RemoteConfig
import app.utils.ScreenUtils
import app.utils.ThemeUtils
import app.utils.UrlUtils

/**
 * Subclasses supply updateCookiePreference and isPrivateMode; the private-mode flag goes to the
 * presenter and stops clearWebData from clearing anything.
 */
abstract class FacebookActivity : ThemableBrowserActivity(), BrowserView, UIController,
        View.OnClickListener {

    @Inject
    lateinit var ioScheduler: Scheduler

    /**
     * Handed to BrowserPresenter in onCreate, so presenter callbacks run on this scheduler.
     */
    @Inject
    lateinit var mainScheduler: Scheduler

    /**
     * Subscribed on an IO thread in every onResume, so a cookie setting changed elsewhere takes
     * effect when the user returns.
     */
    protected abstract fun updateCookiePreference(): Completable

    @Inject
    lateinit var tabsManager: TabsManager

    /**
     * Every pending callback and message on this handler is removed in onDestroy.
     */
    @Inject
    lateinit var mainHandler: Handler

    @Inject
    lateinit var proxyUtils: ProxyUtils

    @Inject
    lateinit var logger: Logger

    /**
     * Non-null only while WebView fullscreen content is on screen; showCustomView uses it to
     * refuse a second request.
     */
    private var customView: View? = null
    /**
     * Paired with customView; onHideCustomView answers it exactly once and then clears it.
     */
    private var customViewCallback: CustomViewCallback? = null
    /**
     * Orientation in effect before fullscreen content; onHideCustomView restores it.
     */
    private var savedOrientation: Int = 0

    /**
     * Pending WebView file-chooser request. It is answered in onActivityResult, or with null when
     * showFileChooser replaces it, and is cleared after each answer.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * A "file:"-prefixed path of the image file made for the camera intent; onActivityResult uses
     * it when the chooser returns no intent.
     */
    private var cameraPhotoPath: String? = null
    /**
     * Tab view currently attached to content_frame. setTabView, removeTabView and exitBrowser
     * detach it through this reference.
     */
    private var tabView: View? = null

    /**
     * Created in onCreate and configured and attached by showDownloadBadge.
     */
    private var downloadBadge: DownloadBadgeView? = null

    /**
     * Null until onCreate builds it; calls go through ?. so anything earlier is dropped.
     */
    private var presenter: BrowserPresenter? = null

    private var billingManager: BillingManager? = null

    private val primaryColorDrawable = ColorDrawable()

    /**
     * Reassigned each time the options menu is built, and null before the first build.
     */
    var familyMenuItem: MenuItem? = null
        private set
    var removeAdMenuItem: MenuItem? = null
        private set
    private var removeAd2MenuItem: MenuItem? = null

    /**
     * Black wrapper added to the decor view while fullscreen content shows; onHideCustomView
     * removes it.
     */
    private var fullscreenContainer: FrameLayout? = null
    /**
     * Set only when the fullscreen content is or holds a VideoView, so playback end can close the
     * fullscreen view.
     */
    private var videoView: VideoView? = null
    /**
     * Last arguments given to setFullscreenFlags; onWindowFocusChanged applies them again.
     */
    private var fullscreenEnabled: Boolean = false
    /**
     * Read from preferences in onResume. When true, the toolbar overlays content_frame and slides
     * away, and tab views are shifted down by its visible height; when false, it sits fixed in
     * ui_layout.
     */
    private var scrollToolbarEnabled: Boolean = false
    private var immersiveMode: Boolean = false
    /**
     * Set from an intent extra in onNewIntent; while true, onResume skips the purchase query and
     * the rating and invite dialogs.
     */
    private var jumpWithoutTimeline: Boolean = false

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        val component = BrowserApp.getAppComponent()
        if (component != null) {
            component.injectFacebookActivity(this)
        }
        // Each newly attached activity overwrites both static references; onDestroy clears them
        // only if they still point at this activity.
        tabOpener = this
        instance = this
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // 1111 is the request code startChooser uses, so only the file chooser's result is handled
        // here.
        if (requestCode == 1111) {
            val result: Array<Uri>?
            if (resultCode != RESULT_OK) {
                // A cancelled or failed chooser still gets an answer, null, so the WebView request
                // doesn't stay open.
                result = null
            } else if (intent == null) {
                // no data returned, use the photo taken by the camera
                result = if (cameraPhotoPath != null) {
                    // No intent back after OK means the camera app wrote to the file set in
                    // showFileChooser, so that path becomes the result.
                    arrayOf(Uri.parse(cameraPhotoPath!!))
                } else {
                    null
                }
            } else {
                // A picked file comes back as the intent's data URI. An intent without one gives
                // null, even when a camera path exists.
                val data = intent.dataString
                result = if (data != null) {
                    arrayOf(Uri.parse(data))
                } else {
                    null
                }
            }
            // The callback is cleared right after its answer, so a later result can't reach it a
            // second time.
            filePathCallback?.onReceiveValue(result)
            filePathCallback = null
        } else {
            super.onActivityResult(requestCode, resultCode, intent)
        }
    }

    override fun showFileChooser(filePathCallback: ValueCallback<Array<Uri>>) {
        // A chooser request already waiting is answered with null before it is replaced, so the
        // earlier request doesn't hang.
        this.filePathCallback?.onReceiveValue(null)

        this.filePathCallback = filePathCallback

        // If the image file can't be created, the chooser still opens, only without the camera
        // option.
        val initialIntents: Array<Intent> = try {
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            takePictureIntent.putExtra("PhotoPath", cameraPhotoPath)
            // Create the File where the photo should go
            val photoFile = AppUtils.createImageFile()
            // Stored with a "file:" prefix so onActivityResult can parse it straight into a Uri.
            cameraPhotoPath = "file:" + photoFile.absolutePath
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(photoFile))
            arrayOf(takePictureIntent)
        } catch (ex: IOException) {
            logger.logError("FacebookActivity", "Unable to create Image File", ex)
            emptyArray()
        }
        startChooser(initialIntents)
    }

    /**
     * Wraps a GET_CONTENT picker for any openable file type in a system chooser and lists the
     * camera intents as extra options; the result comes back to onActivityResult under 1111.
     */
    private fun startChooser(arrayParcelable: Array<Intent>) {
        val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                .putExtra(Intent.EXTRA_INTENT, Intent(Intent.ACTION_GET_CONTENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"))
                .putExtra(Intent.EXTRA_TITLE, "Image Chooser")
                .putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayParcelable)

        startActivityForResult(chooserIntent, 1111)
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun showCustomView(view: View, callback: CustomViewCallback, requestedOrientation: Int) {
        val currentTab = tabsManager.currentTab()
        // Only one custom view at a time: a second request is refused at once through its own
        // callback, and the view already on screen stays.
        if (customView != null) {
            try {
                callback.onCustomViewHidden()
            } catch (e: Exception) {
                logger.logError("FacebookActivity", "Error hiding custom view", e)
            }
            return
        }
        try {
            view.keepScreenOn = true
        } catch (e: SecurityException) {
            logger.log("FacebookActivity", "WebView is not allowed to keep the screen on")
        }

        // Saved before the requested orientation is applied, so onHideCustomView can put it back.
        savedOrientation = getRequestedOrientation()

        customViewCallback = callback
        customView = view
        @SuppressLint("WrongConstant")
        setRequestedOrientation(requestedOrientation)
        // The container goes on the window's decor view, above the whole activity layout, so it
        // covers the toolbar and tabs.
        val decorView = window
                .decorView as FrameLayout
        // Initialize the fullscreen container.
        fullscreenContainer = FrameLayout(this)
        fullscreenContainer!!.setBackgroundColor(ContextCompat.getColor(this, R.color.black))
        // If the fullscreen video is a VideoView, attach the listeners that close it when playback ends.
        if (view is FrameLayout) {
            // A FrameLayout wrapper may hold the VideoView as its focused child; without a
            // VideoView, closing depends on the page or on the back key.
            val possibleVideo = view.focusedChild
            if (possibleVideo is VideoView) {
                videoView = possibleVideo
                // onError returns false, so MediaPlayer then reports completion, and the
                // fullscreen view closes after errors as well.
                videoView!!.setOnErrorListener(VideoCompletionListener())
                videoView!!.setOnCompletionListener(VideoCompletionListener())
            }
        } else if (view is VideoView) {
            videoView = view
            videoView!!.setOnErrorListener(VideoCompletionListener())
            videoView!!.setOnCompletionListener(VideoCompletionListener())
        }
        // Finally show the fullscreen view.
        decorView.addView(fullscreenContainer, COVER_SCREEN_PARAMS)
        fullscreenContainer?.addView(customView, COVER_SCREEN_PARAMS)
        decorView.requestLayout()

        // Hiding the tab's WebView is also what onBackPressed checks: a tab that isn't shown is
        // treated as fullscreen video and closed with onHideCustomView.
        currentTab?.setWebViewVisibility(View.INVISIBLE)
    }


    override fun onHideCustomView() {
        val currentTab = tabsManager.currentTab()
        // With partial state, such as a callback without a view or no current tab, only the
        // callback is answered and cleared; screen and orientation stay as they are.
        if (customView == null || customViewCallback == null || currentTab == null) {

            if (customViewCallback != null) {
                try {
                    customViewCallback?.onCustomViewHidden()
                } catch (e: Exception) {
                    logger.logError("FacebookActivity", "Error hiding custom view", e)
                }

                customViewCallback = null
            }
            return
        }
        logger.log("FacebookActivity", "onHideCustomView")
        currentTab.setWebViewVisibility(View.VISIBLE)
        try {
            customView?.keepScreenOn = false
        } catch (e: SecurityException) {
            logger.log("FacebookActivity", "WebView is not allowed to keep the screen on")
        }

        // Remove the custom view.
        if (fullscreenContainer != null) {
            // The container's parent is the decor view it was added to in showCustomView.
            val parent = fullscreenContainer?.parent as ViewGroup
            parent.removeView(fullscreenContainer)
            fullscreenContainer?.removeAllViews()
        }
        fullscreenContainer = null
        customView = null
        // Tell the video view to stop, we no longer need it.
        logger.log("FacebookActivity", "VideoView is being stopped")
        // Playback stops and both listeners are detached, so a late completion can't call this
        // method again after the teardown.
        videoView?.stopPlayback()
        videoView?.setOnErrorListener(null)
        videoView?.setOnCompletionListener(null)
        videoView = null
        try {
            customViewCallback?.onCustomViewHidden()
        } catch (e: Exception) {
            logger.logError("FacebookActivity", "Error hiding custom view", e)
        }

        customViewCallback = null
        // Restored last, once the container is gone and the callback has been answered.
        requestedOrientation = savedOrientation
    }

    /**
     * Listens for both completion and error; both lead to onHideCustomView, the error path through
     * the completion that follows onError returning false.
     */
    private inner class VideoCompletionListener : MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

        override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean = false

        override fun onCompletion(mp: MediaPlayer) {
            onHideCustomView()
        }
    }


    override fun setTabView(view: View) {
        // Setting the view already attached does nothing, which avoids a needless remove and
        // re-add.
        if (tabView == view) {
            return
        }

        // Both views leave their parents first: the new one may still hang elsewhere, and the old
        // one must leave content_frame.
        view.removeFromParent
        tabView.removeFromParent

        // Index 0 puts the tab first in content_frame, so views added there later, such as the
        // toolbar in scroll mode, draw above it.
        findViewById<FrameLayout>(R.id.content_frame).addView(view, 0, CONTENT_PARAMS)

        if (scrollToolbarEnabled) {
            // Offset equals the toolbar's visible height: for example, a height of 168 px with
            // translationY -60 puts the tab at 108 px.
            val location = findViewById<LinearLayout>(R.id.toolbar_layout).height + findViewById<LinearLayout>(R.id.toolbar_layout)
                    .translationY
            view.translationY = location
        } else {
            view.translationY = 0f
        }

        view.requestFocus()
        tabView = view
        // A new tab view starts with the toolbar revealed when the scrolling toolbar is on.
        showActionBar()
    }


    override fun updateTabNumber(number: Int) {
        var iconWidth = AppUtils.dpToPx(25.0f)
        var iconHeight = AppUtils.dpToPx(25.0f)
        val context = BrowserApp.getApp()
        val foreground = ContextCompat.getColor(context!!, R.color.tab_un_select)
        val iconThickness = AppUtils.dpToPx(1.5f)

        // Counts above 99 are drawn as the infinity sign, so the label never needs three digits.
        val textValue = if (number > 99) {
            "\u221e"
        } else {
            number.toString()
        }

        // The bitmap is 7 px smaller than 25 dp each way, and drawing leaves another 8 px free on
        // the right and bottom. At density 2, 25 dp is 50 px, the bitmap 43 px and the outline 35
        // px.
        iconWidth -= 7
        iconHeight -= 7

        val bitmap = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_4444)
        val canvas = Canvas(bitmap)

        val paint = Paint()
        paint.color = foreground
        paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        paint.textSize = AppUtils.dpToPx(13.0f).toFloat()
        paint.isAntiAlias = true
        paint.textAlign = Paint.Align.CENTER
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)

        val cornerRadius = AppUtils.dpToPx(2.0f)
        val outerRect = RectF(0f, 0f, (canvas.width - 8).toFloat(), (canvas.height - 8).toFloat())
        canvas.drawRoundRect(outerRect, cornerRadius.toFloat(), cornerRadius.toFloat(), paint)
        // Drawing the inner rectangle in CLEAR mode removes the filled center and leaves an
        // outline iconThickness wide; SRC_OVER is then restored for the text.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        val innerRect = RectF(iconThickness.toFloat(), iconThickness.toFloat(),
                (canvas.width - iconThickness - 8).toFloat(), (canvas.height - iconThickness - 8).toFloat())
        canvas.drawRoundRect(innerRect, (cornerRadius - 1).toFloat(), (cornerRadius - 1).toFloat(), paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
        val xPos = (canvas.width - 8) / 2
        val yPos = ((canvas.height - 8) / 2).toFloat()

        // Subtracting half of ascent plus descent centers the glyphs on yPos; the added 2 px moves
        // them slightly down.
        canvas.drawText(textValue, xPos.toFloat(),
                ((yPos - (paint.ascent() + paint.descent()) / 2.0f).toInt() + 2).toFloat(), paint)

        BitmapDrawable(bitmap)
    }


    /**
     * The toolbar returns to rest, and the tab view is pushed below its full height;
     * setToolbarTranslation only moves the tab in scroll mode.
     */
    override fun resetToolbar() {
        findViewById<LinearLayout>(R.id.toolbar_layout).translationY = 0f
        setToolbarTranslation(findViewById<LinearLayout>(R.id.toolbar_layout).height.toFloat())
    }


    /**
     * Runs every time the menu is built, including after invalidateOptionsMenu in
     * onConfigurationChanged, so the reward checks below run again then.
     */
    @SuppressLint("RestrictedApi")
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.setting_menu, menu)
        val language = Locale.getDefault().language
        // Optional icons are forced visible through the appcompat MenuBuilder, except for Urdu,
        // Arabic and Persian locales.
        if (language != "ur" && language != "ar" && language != "fa") {
            if (menu is MenuBuilder) {
                menu.setOptionalIconsVisible(true)
            }
        }
        familyMenuItem = menu.findItem(R.id.family)
        removeAdMenuItem = menu.findItem(R.id.remove_ad)
        removeAd2MenuItem = menu.findItem(R.id.remove_ad2)
        // Ad-free users never see either remove-ad item, and no reward dialog is considered.
        if (preferences!!.isAdFree()) {
            removeAdMenuItem?.isVisible = false
            removeAd2MenuItem?.isVisible = false

        } else {
            val now = System.currentTimeMillis()
            // First reward: either first flag still false, at least 12 downloads, and at least 4
            // days since install. For example, 15 downloads 5 days after install qualifies.
            if ((!preferences!!.isFirstRewardShown() || !preferences!!.isFirstRewardHandled())
                    && preferences!!.getDownloadCount() >= 12
                    && (now - preferences!!.getInstallTime()) >= 1000L * 60 * 60 * 24 * 4) {
                // Throttled by the shared last-dialog time: nothing shows if any tracked dialog
                // appeared in the past 24 hours.
                if (now - preferences!!.getLastDialogTime() > 1000L * 60 * 60 * 24) {
                    // Both flags are set before the dialog opens, so a showRewardDialog that
                    // throws still counts as shown.
                    preferences!!.setFirstRewardShown(true)
                    preferences!!.setFirstRewardHandled(true)
                    try {
                        showRewardDialog()

                    } catch (e: Exception) {
                    }
                    preferences!!.setLastDialogTime(System.currentTimeMillis())

                }
                // Returns while the first-reward conditions hold, even when throttled, so the
                // second reward waits until the first has been shown.
                return true
            }
            // Second reward marked handled but not shown: the check stops here.
            if (!preferences!!.isSecondRewardShown() && preferences!!.isSecondRewardHandled()) {
                return true
            }
            // Second reward: at least 28 downloads and at least 9 days since install, with the
            // same 24-hour gap.
            if (preferences!!.getDownloadCount() >= 2 * 14
                    && (now - preferences!!.getInstallTime()) >= 1000L * 60 * 60 * 24 * 9) {
                if (now - preferences!!.getLastDialogTime() > 1000L * 60 * 60 * 24) {
                    preferences!!.setSecondRewardShown(true)
                    preferences!!.setSecondRewardHandled(true)
                    try {
                        showRewardDialog()

                    } catch (e: Exception) {
                    }
                    preferences!!.setLastDialogTime(System.currentTimeMillis())

                }
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every selection logs this event, before the item is known, even for items passed to
        // super.
        Analytics.getInstance().logEvent("home_more_click", null)
        return when (item.itemId) {

            R.id.remove_ad -> {
                Analytics.getInstance().logEvent("home_removeads_click", null)
                Analytics.getInstance().logEvent("adfree_icon_click", null)
                // Opening remove-ad clears the "new" and highlight markers and puts back the plain
                // white icon.
                removeAdMenuItem?.setIcon(R.drawable.ic_facebook_remove_ad_white)
                if (preferences!!.isRemoveAdNew()) {
                    preferences!!.setRemoveAdClicked(true)
                }
                if (preferences!!.isRemoveAdHighlighted()) {
                    preferences!!.setRemoveAdHighlighted(false)
                }
                // With a known price and no ad-free purchase yet, the reward dialog opens. Any
                // exception from it, such as a price BigDecimal can't parse, falls back to the
                // billing dialog.
                if (preferences!!.getAdFreePrice().isNotEmpty() && !preferences!!.isAdFree()) {
                    try {
                        showRewardDialog()

                    } catch (e: java.lang.Exception) {
                        initAdFreeBilling()
                    }
                } else {
                    initAdFreeBilling()
                }
                true
            }
            // Same flow as remove_ad, without touching the icon or the marker flags.
            R.id.remove_ad2 -> {
                Analytics.getInstance().logEvent("home_removeads2_click", null)
                Analytics.getInstance().logEvent("adfree_icon_click2", null)
                if (preferences!!.getAdFreePrice().isNotEmpty() && !preferences!!.isAdFree()) {
                    try {
                        showRewardDialog()

                    } catch (e: java.lang.Exception) {
                        initAdFreeBilling()
                    }
                } else {
                    initAdFreeBilling()
                }
                true
            }
            R.id.exit -> {
                Analytics.getInstance().logEvent("home_more_logout_click", null)
                // Logout is confirmed first. Yes hides the guide, wipes cookies and web storage,
                // loads the logout page, reinitializes the tab and turns auto-download off; No
                // does nothing.
                DialogUtils.showConfirmDialog(this@FacebookActivity, R.string.logou,
                        DialogOption(title = R.string.action_yes) {
                            findViewById<ScrollView>(R.id.guide).visibility = View.GONE
                            clearBrowsingData()
                            // Open the Facebook logout page
                            loadUrl(this@FacebookActivity,
                                    "https://m.facebook.com/?stype=lo&jlou=LOGOUT_TOKEN_PLACEHOLDER&smuh=34965&lh=LOGOUT_HASH_PLACEHOLDER&_rdr")

                            val currentTab = tabsManager.currentTab()
                            currentTab?.reinitialize()

                            preferences!!.setAutoDownload(false)
                        },
                        DialogOption(title = R.string.action_no) {})
                true
            }
            R.id.setting -> {
                Analytics.getInstance().logEvent("home_more_setting_click", null)
                try {
                    val intent = Intent(this@FacebookActivity, NewSettingsActivity::class.java)
                    startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                true
            }
            R.id.invert_item -> {
                Analytics.getInstance().logEvent("home_more_shareapp_click", null)
                DialogHelper.showInviteFriendDialog(this@FacebookActivity, R.string.invite_friend,
                        R.string.invite_friend_content, R.string.share_now, R.string.rate_later)
                true
            }
            R.id.family -> {
                try {
                    Analytics.getInstance().logEvent("home_more_familyapps_click", null)
                    // Opens a publisher search in the Play Store app. Any exception, such as no
                    // Play Store installed, is swallowed, and the item still reports handled.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example+Publisher"))
                    intent.setPackage("com.android.vending")
                    startActivity(intent)
                    // The first visit clears the "new" marker by restoring the normal overflow and
                    // family icons.
                    if (preferences!!.isFamilyAppsNew()) {
                        val toolbar = findViewById<Toolbar>(R.id.toolbar)
                        toolbar?.overflowIcon = resources.getDrawable(R.drawable.ic_more_vert_white_24dp)
                        familyMenuItem?.setIcon(R.drawable.ic_widgets_black_24dp)
                        preferences!!.setFamilyAppsClicked(true)
                    }
                } catch (e: Exception) {
                }
                true
            }
            R.id.how -> {
                // Shows the guide steps on the home screen and hides the ad card and the network
                // error view.
                findViewById<ScrollView>(R.id.guide).visibility = View.VISIBLE
                findViewById<CardView>(R.id.ad_container).visibility = View.GONE
                findViewById<LinearLayout>(R.id.steps).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.network_error).visibility = View.GONE
                Analytics.getInstance().logEvent("home_more_howto_click", null)
                true
            }
            R.id.follow -> {
                Analytics.getInstance().logEvent("home_more_followus_click", null)

                // The static opener is null before any activity attaches and after the last one is
                // destroyed; the item then does nothing.
                val opener = tabOpener ?: return true
                opener.newTabWithUrl(FBDialogBuilder.NewTab.FOREGROUND, "https://m.facebook.com/SamplePage-100000000000000/")
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Created first, so the delayed restorePurchases and any billing dialog find it set.
        billingManager = BillingManager(this)

        setContentView(R.layout.activity_main)

        // Only on a fresh start: a recreated activity doesn't open the notification URL a second
        // time.
        if (savedInstanceState == null && intent != null) {
            handleIntentUrl(intent)
        }
        // Tint the status bar with the primary color
        tintStatusBar(this, R.color.primary_color)

        ButterKnife.bind(this, window.decorView)

        // Private mode comes from the subclass and is fixed for the presenter's lifetime.
        val isIncognito = isPrivateMode()
        val backStack = TabStateStack()

        presenter = BrowserPresenter(this,
                isIncognito,
                preferences!!,
                tabsManager,
                mainScheduler,
                backStack,
                logger)

        val configuration = resources.configuration
        observeLayoutChanges(configuration)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // requireNotNull throws if the toolbar didn't produce an action bar.
        requireNotNull(supportActionBar).setTitle(R.string.app_name)

        val themeColor = ThemeUtils.getThemeColor(this, R.attr.colorPrimary)
        primaryColorDrawable.color = themeColor
        downloadBadge = DownloadBadgeView(this)
        // Badge visibility survives restarts through preferences.
        if (preferences!!.isDownloadBadgeVisible()) {
            showDownloadBadge()
        }
        window.statusBarColor = Color.BLACK
        findViewById<View>(R.id.browser).setOnClickListener(GuideBrowseClickListener(this))

        findViewById<View>(R.id.back).setOnClickListener(ToolbarBackClickListener(this))
        findViewById<View>(R.id.forward).setOnClickListener(ToolbarForwardClickListener(this))
        findViewById<View>(R.id.fresh).setOnClickListener(ToolbarRefreshClickListener(this))
        findViewById<View>(R.id.home).setOnClickListener(ToolbarHomeClickListener(this))
        findViewById<View>(R.id.exit).setOnClickListener(ExitClickListener(this))
        findViewById<View>(R.id.url).setOnClickListener(HomeUrlTabClickListener(this))
        findViewById<View>(R.id.downloads).setOnClickListener(DownloadsTabClickListener(this))
        findViewById<View>(R.id.settings).setOnClickListener(SettingsClickListener(this))
        findViewById<View>(R.id.refresh).setOnClickListener(NetworkErrorRetryListener(this))
        // The intent counts only on a fresh start. A launch from history is treated as a shortcut,
        // and the presenter gets null so an old intent isn't replayed.
        val startingIntent: Intent? = if (savedInstanceState == null) intent else null
        val isShortcut = startingIntent != null
                && startingIntent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0

        // closeApp returns Nothing, since it ends the process, so a panic trigger never reaches
        // setupTabs.
        if (startingIntent?.action == "info.guardianproject.panic.action.TRIGGER") {
            // Panic trigger: clear everything and quit
            setIntent(null)
            closeApp()
        }

        presenter?.setupTabs(if (isShortcut) null else startingIntent)
        // Done processing the starting intent, null it out so the action is not repeated
        // every time the activity has to restart
        setIntent(null)

        proxyUtils.checkForProxy(this)

        // Deferred one second on uiHandler; if the activity is destroyed first, onDestroy removes
        // the pending task.
        uiHandler.postDelayed({
            billingManager!!.restorePurchases()
            Analytics.getInstance().logEvent("app_active", null)
            checkForUpdate()
            if ("1.03.31.0828".contains('P', true)) {
                val context = BrowserApp.getApp()!!
                try {
                    // report the install channel once
                    if (!preferences!!.isChannelReported()) {
                        val appInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                        val bundle = Bundle()
                        bundle.putString("channel", appInfo.metaData.getString("channel"))
                        Analytics.getInstance().logEvent("source_channel", bundle)
                        preferences!!.setChannelReported(true)
                    }
                } catch (ex: PackageManager.NameNotFoundException) {
                }
            }
        }, 1000L)

        // Preloads the downloads native slot, which the home and exit ads also list as a fallback
        // slot.
        if (!preferences!!.isAdFree() && preferences!!.isAdEnabled()) {
            AdLoader.getInstance("slot_downloads_native", this).preloadAds(this)
        }
        // An intent carrying EXTRA_AD tries to show the tab interstitial right after setup.
        if (startingIntent?.getBooleanExtra("EXTRA_AD", false) == true) {
            showTabInterstitial(this)
        }
    }

    /**
     * Prompts for an update only when the remote version code is higher and the local code falls
     * within the remote minVersion to maxVersion range, both ends included. For example, remote
     * 120, local 115, range 100–119 shows the prompt. A non-numeric code or malformed JSON throws,
     * and the catch drops it.
     */
    private fun checkForUpdate() {
        val latestCode = RemoteConfig.getString("versioncode")
        try {
            val versionCode = AppUtils.getVersionCode(this)
            if (Integer.valueOf(latestCode) > versionCode) {
                val updateJson = RemoteConfig.getString("update_home_show")
                if (updateJson != null) {
                    val config = Gson().fromJson(updateJson, UpdateConfig::class.java)
                    logger.log("FacebookActivity",
                            "show area of update :" + versionCode + "   " + config.minVersion + "   " + config.maxVersion)
                    if (versionCode >= Integer.parseInt(config.minVersion) && versionCode <= Integer.parseInt(config.maxVersion)) {
                        // The shown count is reset before UpdateCheckTask runs.
                        preferences!!.setUpdateShownCount(0)
                        val updateTitle = config.updateTitle
                        val updateInfo = config.updateInfo
                        UpdateCheckTask(this, "1.03.31.0828", 0, config.updateType, updateTitle, updateInfo).execute()
                    }
                }
            }
        } catch (e: Exception) {
        }
    }


    override fun onResume() {
        super.onResume()
        Analytics.getInstance().logEvent("home_web_show", null)
        // The ad card hides on every resume; the guide branch below shows it again once an ad view
        // is bound.
        if (findViewById<CardView>(R.id.ad_container) != null) {
            findViewById<CardView>(R.id.ad_container).visibility = View.GONE
        }
        // Paired with pauseAll in onPause.
        tabsManager.resumeAll()
        // Show fullscreen if enabled
        scrollToolbarEnabled = preferences!!.getScrollToolbar()
        // Fullscreen follows preferences; immersive mode is turned off here.
        setFullscreenFlags(preferences!!.getFullScreen(), false)
        updateCookiePreference().subscribeOn(Schedulers.io()).subscribe()

        proxyUtils.updateProxySettings(this)

        // Move the toolbar according to the preference in case it changed
        val toolbarLayout = findViewById<LinearLayout>(R.id.toolbar_layout)
        // The toolbar layout moves to match the setting: into content_frame so it overlays the tab
        // in scroll mode, or back to the top of ui_layout when fixed.
        if (scrollToolbarEnabled) {
            if (findViewById<LinearLayout>(R.id.toolbar_layout)
                            .parent != findViewById<FrameLayout>(R.id.content_frame)) {
                val parent = findViewById<LinearLayout>(R.id.toolbar_layout)
                        .parent as ViewGroup?
                parent?.removeView(toolbarLayout)
                findViewById<FrameLayout>(R.id.content_frame)
                        .addView(toolbarLayout)
                findViewById<FrameLayout>(R.id.content_frame).requestLayout()
            }

            setToolbarTranslation(findViewById<LinearLayout>(R.id.toolbar_layout).height.toFloat())
        } else {
            if (findViewById<LinearLayout>(R.id.toolbar_layout)
                            .parent != findViewById<LinearLayout>(R.id.ui_layout)) {
                val parent = findViewById<LinearLayout>(R.id.toolbar_layout)
                        .parent as ViewGroup?
                parent?.removeView(toolbarLayout)
                findViewById<LinearLayout>(R.id.ui_layout)
                        .addView(toolbarLayout, 0)
                findViewById<LinearLayout>(R.id.ui_layout).requestLayout()
            }
            setToolbarTranslation(0f)
        }
        if (!preferences!!.isAdFree()) {
            billingManager?.queryInAppPurchases()
        }

        // Each dialog below writes the last-dialog time, which is later than the captured now, so
        // the 24-hour checks after it fail and at most one dialog shows per resume.
        if (!jumpWithoutTimeline) {
            if (!preferences!!.isAdFree()) {
                billingManager?.queryInAppPurchases()
            }
            val now = System.currentTimeMillis()
            val distanceTime = 1000L * 60 * 60 * 24
            val showSuccess = 9

            // Success dialog: once, after the first download, when 24 hours have passed since the
            // last dialog.
            if (!preferences!!.isSuccessRateShown() && preferences!!.hasDownloaded()) {
                if ((now - preferences!!.getLastDialogTime()) > distanceTime) {
                    FiveStarDialg(this, false, preferences!!).showDialog(R.string.success_download)
                    preferences!!.setLastDialogTime(System.currentTimeMillis())
                    preferences!!.setSuccessRateShown(true)
                }
            } else if (preferences!!.getDownloadCount() >= showSuccess
                    && (now - preferences!!.getInstallTime()) >= distanceTime * 3L
                    && !preferences!!.isRated() && preferences!!.isInviteShown() && !preferences!!.isRateShown()
                    && (now - preferences!!.getLastDialogTime()) > distanceTime) {
                // Rate dialog: at least 9 downloads, 3 days since install, invite already shown,
                // not rated, rate dialog not yet shown, and a 24-hour gap.
                FiveStarDialg(this, false, preferences!!).showDialog(R.string.beg_slogon)
                preferences!!.setRateShown(true)
                preferences!!.setLastDialogTime(System.currentTimeMillis())
            }

            // Invite dialog: at least 6 downloads, more than a day since install, not shown
            // before, and a 24-hour gap.
            if (preferences!!.getDownloadCount() >= 6
                    && !preferences!!.isInviteShown() && (now - preferences!!.getInstallTime()) > distanceTime
                    && (now - preferences!!.getLastDialogTime()) > distanceTime) {
                DialogHelper.showInviteFriendDialog(this, R.string.invite_friend,
                        R.string.invite_friend_content, R.string.share_now, R.string.rate_later)
                preferences!!.setInviteShown(true)
                preferences!!.setLastDialogTime(System.currentTimeMillis())
            }


            jumpWithoutTimeline = false
        }
        // The static flag is set by showDownloadBadge and setDownloadBadgeShown; when false, the
        // badge hides and preferences record it as hidden.
        if (!isDownloadBadgeShown) {
            downloadBadge?.hide(true)
            preferences!!.setDownloadBadgeVisible(false)
        } else {
            showDownloadBadge()
        }
        // skipNextResume is used once, so the ad block runs again on the next resume.
        if (skipNextResume) {
            skipNextResume = false
        } else {
            // Ad in the guide
            val isShowGuide = findViewById<ScrollView>(R.id.guide).visibility == View.VISIBLE
            // The home ad is considered only while the guide screen is visible, and it replaces
            // the steps panel.
            if (isShowGuide) {

                Analytics.getInstance().logEvent("ad_facebooktab_come")
                if (!preferences!!.isAdFree() && preferences!!.isAdEnabled()) {
                    Analytics.getInstance().logEvent("ad_facebooktab_ad_open", null)

                    findViewById<LinearLayout>(R.id.steps).visibility = View.GONE
                    val networkAvail = NetworkUtils.isNetworkConnected(BrowserApp.getApp())

                    if (networkAvail) {
                        Analytics.getInstance().logEvent("ad_facebooktab_with_network", null)
                        val mediations = arrayListOf("adm_h", "adm_m", "lovin_media", "adm")
                        // After the cold start, cached ads from the home or downloads slot are
                        // accepted; on cold start the third argument is false.
                        val adapter = AdLoader.findAdapter(instance, mediations, !BrowserApp.isColdStart,
                                "slot_home_native", "slot_downloads_native")

                        if (adapter != null) {
                            showHomeAd(adapter)
                        } else {
                            // When nothing is found on cold start, the first request clears the
                            // flag and skips the cache; later requests try the cache first.
                            if (BrowserApp.isColdStart) {
                                BrowserApp.isColdStart = false

                                requestHomeAd(false)
                            } else {
                                requestHomeAd(true)
                            }
                        }
                    } else {
                        Analytics.getInstance().logEvent("ad_facebooktab_with_no_network", null)

                    }

                } else {
                    findViewById<LinearLayout>(R.id.steps).visibility = View.VISIBLE
                    Analytics.getInstance().logEvent("ad_facebooktab_ad_close", null)

                }
            }
        }
    }


    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        if (intent?.getBooleanExtra("EXTRA_AD", false) == true) {
            showTabInterstitial(this)
        }

        // Worked out for each new intent, so it is false whenever the extra is missing.
        jumpWithoutTimeline = intent != null && intent.getBooleanExtra("jump_without_timeline", false)
        if (intent != null) {
            handleIntentUrl(intent)
        }
    }

    private fun handleIntentUrl(intent: Intent) {
        // Only intents with a non-empty "url" extra are handled; others are ignored.
        if (intent.getStringExtra("url") == null) {
            return
        }
        val link = intent.getStringExtra("url")!!
        if (TextUtils.isEmpty(link)) {
            return
        }
        // Only the first 100 characters go to analytics; navigation uses the full link.
        val shortLink = if (link.length > 100) {
            link.substring(0, 100)
        } else {
            link
        }
        Analytics.getInstance().logEvent("fcm_notification_click", "key_url=", shortLink)
        try {
            val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            // Play Store links are pinned to the Play Store app; all other links take one of the
            // branches below.
            if (!link.contains("market://details?id=") && !link.contains("play.google.com")) {
                if (LinkUtils.isInstagramUrl(link)) {
                    // open the link in the Instagram app, without the query part
                    try {
                        val cleanLink = if (link.contains("?")) {
                            link.substring(0, link.indexOf("?"))
                        } else {
                            link
                        }
                        val instagramIntent = Intent(Intent.ACTION_VIEW, Uri.parse(cleanLink))
                        instagramIntent.setClassName("com.instagram.android", "com.instagram.url.UrlHandlerActivity")
                        startActivity(instagramIntent)
                    } catch (e: Exception) {
                        Toast.makeText(this, R.string.no_instagram_installed, Toast.LENGTH_LONG).show()
                    }
                } else if (link.contains("jump.action")) {
                    // The link itself becomes the intent action, limited to this app's package; a
                    // link containing "setting" opens NewSettingsActivity instead.
                    val jumpIntent = Intent(link).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    jumpIntent.setPackage(packageName)
                    if (link.contains("setting")) {
                        startActivity(Intent(this, NewSettingsActivity::class.java))
                    } else {
                        startActivity(jumpIntent)
                    }
                } else {
                    startActivity(viewIntent)
                }
            } else {
                viewIntent.setPackage("com.android.vending")
                startActivity(viewIntent)
            }
        } catch (e: Exception) {
            // If any branch throws, a plain VIEW intent is tried once more; if that fails too, the
            // link is dropped.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            } catch (e2: Exception) {
            }
        }
    }

    /**
     * For subclasses: applies guide and logout extras, then passes the intent to the presenter.
     */
    protected fun handleNewIntent(intent: Intent?) {
        val isFromGuide = intent != null && intent.getBooleanExtra("guide", false)
        if (isFromGuide) {

            findViewById<ScrollView>(R.id.guide).visibility = View.VISIBLE
            findViewById<CardView>(R.id.ad_container).visibility = View.GONE
            findViewById<LinearLayout>(R.id.steps).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.network_error).visibility = View.GONE
            // The next onResume then skips the ad block, so the steps shown here stay visible.
            skipNextResume = true
        }
        val isLogout = intent != null && intent.getBooleanExtra("logout", false)
        if (isLogout) {
            DialogUtils.showConfirmDialog(this@FacebookActivity, R.string.logou,
                    DialogOption(title = R.string.action_yes) {
                        findViewById<ScrollView>(R.id.guide).visibility = View.GONE
                        clearBrowsingData()
                        // Open the Facebook logout page
                        loadUrl(this@FacebookActivity,
                                "https://m.facebook.com/?stype=lo&jlou=LOGOUT_TOKEN_PLACEHOLDER&smuh=34965&lh=LOGOUT_HASH_PLACEHOLDER&_rdr")

                        val currentTab = tabsManager.currentTab()
                        currentTab?.reinitialize()

                        preferences!!.setAutoDownload(false)
                    },
                    DialogOption(title = R.string.action_no) {})
        }

        presenter?.onNewIntent(intent)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        logger.log("FacebookActivity", "onWindowFocusChanged")
        if (hasFocus) {
            // The stored flags are applied again each time the window regains focus.
            setFullscreenFlags(fullscreenEnabled, immersiveMode)
        }
    }

    /**
     * Stores the arguments for onWindowFocusChanged. Fullscreen plus immersive hides status and
     * navigation bars with sticky immersive flags; fullscreen alone uses FLAG_FULLSCREEN;
     * otherwise the flag is cleared.
     */
    private fun setFullscreenFlags(fullscreen: Boolean, immersive: Boolean) {
        fullscreenEnabled = fullscreen
        immersiveMode = immersive
        val decorView = window.decorView
        if (fullscreen) {
            if (immersive) {
                decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            } else {
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            }
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
    }

    private fun observeLayoutChanges(configuration: Configuration) {
        val view = findViewById<LinearLayout>(R.id.ui_layout)
        // Each call registers a new global layout listener on ui_layout, holding the configuration
        // it was given.
        view?.viewTreeObserver?.addOnGlobalLayoutListener(ToolbarHeightLayoutListener(view, configuration, this))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // In scroll mode, a configuration change reveals the toolbar again and repositions the tab
        // for the toolbar's height.
        if (scrollToolbarEnabled) {
            showActionBar()
            findViewById<LinearLayout>(R.id.toolbar_layout).translationY = 0f
            setToolbarTranslation(findViewById<LinearLayout>(R.id.toolbar_layout).height.toFloat())
        }

        // Rebuilding the menu also runs the reward checks in onCreateOptionsMenu.
        invalidateOptionsMenu()

        observeLayoutChanges(newConfig)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Runs after onCreate, where setupTabs got a null intent because a saved state existed,
        // and then shuts the tabs manager down.
        tabsManager.shutdown()
    }


    override fun onPause() {
        super.onPause()
        // Paired with resumeAll in onResume.
        tabsManager.pauseAll()

    }

    override fun onDestroy() {
        // Pending messages on the injected handler and the UI handler are dropped before the
        // presenter shuts down. This keeps them from touching a destroyed activity.
        mainHandler.removeCallbacksAndMessages(null)
        uiHandler.removeCallbacksAndMessages(null)
        if (instance === this) {
            instance = null
            tabOpener = null
        }
        presenter?.shutdown()
        preferences!!.setBrowserActive(false)
        super.onDestroy()

    }

    protected fun reloadCurrentTab() {
        // Reloads only when the reload-on-return preference is on.
        if (preferences!!.getReloadOnReturn()) {
            tabsManager.reloadCurrentTab()
        }
    }

    protected abstract fun isPrivateMode(): Boolean

    protected fun closeApp(): Nothing {
        logger.log("FacebookActivity", "Closing browser")

        // A blank tab replaces the others and saved state is cleared, so the next launch starts
        // empty; exitProcess then ends the process with status 1.
        tabsManager.newTab(this@FacebookActivity, BlankTabInitializer(), false)
        tabsManager.switchToTab(0)
        tabsManager.clearSavedState()
        closeBrowser()
        exitProcess(1)
    }

    override fun onBackPressed() {


        // show the link download guide dialog
        if (checkUrlGuide()) {
            // The URL guide dialog comes before any navigation; showUrlGuideDialog marks it shown,
            // so this happens at most once.
            showUrlGuideDialog()
            return
        }

        val tabCount = tabsManager.tabCount()

        val currentTab = tabsManager.currentTab()
        if (currentTab != null) {
            // A fullscreen video hides the tab, so back closes the video first, also on a tab
            // without history.
            if (currentTab.canGoBack() || !currentTab.isShown()) {
                // A visible guide screen takes priority over page history and is simply hidden.
                val isShowGuide = findViewById<ScrollView>(R.id.guide).visibility == View.VISIBLE
                if (isShowGuide) {
                    findViewById<ScrollView>(R.id.guide).visibility = View.GONE
                } else if (!currentTab.isShown()) {
                    onHideCustomView()
                } else {
                    currentTab.goBack()
                }
            } else if (tabCount > 1) {
                // With no history and no fullscreen content, back closes the tab if others remain,
                // or otherwise starts the staged closeBrowser.
                tabCloseClicked(currentTab)
            } else {
                closeBrowser()
            }
        } else {
            // Without a current tab, the platform's default back handling runs.
            super.onBackPressed()
        }
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        // The current orientation is passed as the requested one, so fullscreen from this path
        // doesn't rotate the screen.
        savedOrientation = requestedOrientation
        showCustomView(view, callback, savedOrientation)
    }

    override fun onStart() {
        super.onStart()
        proxyUtils
    }

    override fun onStop() {
        super.onStop()
        proxyUtils
    }

    override fun onCreateWindow(resultMsg: Message) {
        // A window the page asks for opens as a foreground tab carrying the platform message.
        presenter?.newTab(NewTabRequest(resultMsg), true)
    }

    override fun newTabWithUrl(whereOpen: FBDialogBuilder.NewTab, url: String) {
        val newTab = NewTabRequest(url)
        // Any new tab hides the guide screen first; NewTab values other than FOREGROUND and
        // BACKGROUND do nothing else.
        findViewById<ScrollView>(R.id.guide).visibility = View.GONE
        when (whereOpen) {
            FBDialogBuilder.NewTab.FOREGROUND -> {

                presenter?.newTab(newTab, true)
            }
            FBDialogBuilder.NewTab.BACKGROUND -> {

                presenter?.newTab(newTab, false)
            }
            else -> {
            }

        }
    }

    override fun tabChanged(tab: WebTab) {
        // After the presenter switches, the sniff listener is attached to whichever tab is now
        // current.
        presenter?.tabChanged(tab)
        val currentTab = tabsManager.currentTab()
        if (currentTab != null) {
            currentTab.setVideoSniffListener(videoSniffListener)
        }
    }

    override fun tabCloseClicked(tab: WebTab) {
        // Resolves the tab to its index so the presenter deletes it the same way as closeTab.
        presenter?.deleteTab(tabsManager.indexOfTab(tab))
    }

    override fun closeTab(position: Int) {
        presenter?.deleteTab(position)
    }

    fun getDownloadBadge(): DownloadBadgeView? = downloadBadge

    override fun notifyTabViewChanged(position: Int) {}

    override fun notifyTabViewInitialized() {}

    override fun updateUrl(url: String?, isOpenVideo: Boolean) {}

    override fun updateProgress(progress: Int) {
        findViewById<AnimatedProgressBar>(R.id.progress_view).setProgress(progress)
    }

    override fun onClick(v: View) {}


    /**
     * Open to subclasses. Cookies stay accepted so the next login works; session and all cookies
     * are removed, flush writes the removal to storage, and all web storage is deleted.
     */
    open fun clearBrowsingData() {
        try {

            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            cookieManager.removeSessionCookie()
            cookieManager.removeAllCookies(null)
            cookieManager.flush()
            WebStorage.getInstance().deleteAllData()

        } catch (ne: NoSuchMethodException) {
            logger.log("FacebookActivity", "callDraw Function")
        }

    }

    override fun notifyTabsInitialized() {

    }

    override fun updateSslState(sslState: SslState) {

    }


    /**
     * Clears WebView data from the browsers cache based on preference
     */
    protected fun clearWebData() {

        // Each kind of data is cleared only if its own exit preference is on, and never in private
        // mode; the cache also needs a current tab with a WebView.
        val currentTab = tabsManager.currentTab()
        if (preferences!!.getClearCacheExit() && currentTab != null) {
            if (!isPrivateMode()) {
                val webView = currentTab.getWebView()
                webView?.clearCache(true)
                logger.log("FacebookActivity", "Cache Cleared")
            }
        }
        if (preferences!!.getClearCookiesExit()) {
            if (!isPrivateMode()) {
                val cookieManager = CookieManager.getInstance()
                cookieManager.removeAllCookies(null)
                logger.log("FacebookActivity", "Cookies Cleared")
            }
        }
        if (preferences!!.getClearWebStorageExit()) {
            if (!isPrivateMode()) {
                WebStorage.getInstance().deleteAllData()
                logger.log("FacebookActivity", "WebStorage Cleared")
            }
        }
    }


    override fun hideActionBar() {
        // Hides only in scroll mode and only when the toolbar is at rest, translation above -0.01;
        // the animation runs on content_frame for 250 ms.
        if (scrollToolbarEnabled) {
            val manager = findViewById<LinearLayout>(R.id.toolbar_layout)
            if (manager != null && findViewById<FrameLayout>(R.id.content_frame) != null) {

                val height = findViewById<LinearLayout>(R.id.toolbar_layout).height

                if (findViewById<LinearLayout>(R.id.toolbar_layout).translationY > -0.01f) {
                    val anim = ToolbarTranslateAnimation(height, this)
                    anim.duration = 250
                    anim.interpolator = EaseInterpolator()
                    findViewById<FrameLayout>(R.id.content_frame).startAnimation(anim)
                }
            }
        }
    }

    override fun closeBrowser() {
        // Staged exit: URL guide dialog first, then the guide screen, then the exit ad, then
        // exitBrowser.
        if (checkUrlGuide()) {
            showUrlGuideDialog()
            return
        }
        val isShowGuide = findViewById<ScrollView>(R.id.guide).visibility == View.VISIBLE
        if (!isShowGuide) {
            // First stage: the guide screen appears, with the ad card instead of the steps when
            // ads are on.
            findViewById<ScrollView>(R.id.guide).visibility = View.VISIBLE
            if (preferences!!.isAdEnabled()) {
                findViewById<CardView>(R.id.ad_container).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.steps).visibility = View.GONE
            }
        } else if (exitAdShown) {
            // If the exit ad dialog is already up, this call exits.
            exitBrowser()
        } else {
            // Second stage: the exit dialog opens only with ads on, a network and an ad ready;
            // otherwise the browser exits at once.
            Analytics.getInstance().logEvent("ad_appexit_come", null)
            if (preferences!!.isAdEnabled()) {
                Analytics.getInstance().logEvent("ad_appexit_ad_open", null)
                if (NetworkUtils.isNetworkConnected(BrowserApp.getApp())) {
                    Analytics.getInstance().logEvent("ad_appexit_with_network", null)
                    val mediations = arrayListOf("adm_h", "adm_m", "lovin_media", "adm")
                    val adapter = AdLoader.findAdapter(this, mediations, true,
                            "slot_downloads_native", "slot_home_native")
                    if (adapter != null) {
                        showExitAd(adapter)
                        return
                    }
                } else {
                    Analytics.getInstance().logEvent("ad_appexit_with_no_network", null)
                }
            } else {
                Analytics.getInstance().logEvent("ad_appexit_ad_close", null)
            }
            exitBrowser()
        }
    }

    override fun notifyTabsCleared() {
    }

    override fun showNetworkError() {
        // The error view stays hidden while the guide screen is visible.
        val isShowGuide = findViewById<ScrollView>(R.id.guide).visibility == View.VISIBLE
        if (!isShowGuide) {
            findViewById<RelativeLayout>(R.id.network_error)?.visibility = View.VISIBLE
        }
    }

    override fun hideNetworkError() {
        findViewById<RelativeLayout>(R.id.network_error)?.visibility = View.GONE
    }

    override fun showActionBar() {
        if (scrollToolbarEnabled) {
            logger.log("FacebookActivity", "showActionBar")
            // Reveals only in scroll mode, and only when the toolbar layout exists.
            if (findViewById<LinearLayout>(R.id.toolbar_layout) == null) {
                return
            }
            var height = findViewById<LinearLayout>(R.id.toolbar_layout).height

            // Before the first layout the height is 0, so the toolbar is measured unconstrained to
            // get a usable height.
            if (height == 0) {
                findViewById<LinearLayout>(R.id.toolbar_layout)
                        .measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                height = findViewById<LinearLayout>(R.id.toolbar_layout).measuredHeight
            }

            // Reveals only when fully hidden: with a height of 168 px the threshold is -167.99, so
            // -168 reveals and -80 doesn't.
            if (findViewById<LinearLayout>(R.id.toolbar_layout).translationY < -(height - 0.01f)) {
                val anim = ToolbarRevealAnimation(height, this)
                anim.duration = 250
                anim.interpolator = EaseInterpolator()
                findViewById<FrameLayout>(R.id.content_frame).startAnimation(anim)
            }

        }
    }

    override fun notifyTabViewAdded(position: Int) {}

    override fun requestTabFocus() {
    }

    /**
     * Removes the tab's view from the container. We do this so we can re-add
     * the view later on if we need to close the tab and show the previous one.
     */
    override fun removeTabView() {
        tabView.removeFromParent
        tabView = null
    }

    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        try {
            // The permission library is notified before the framework's own handling; any
            // exception is swallowed.
            PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults)
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            if (requestCode == 1) {
                val result = grantResults[0]
            }
        } catch (e: Exception) {
        }

    }

    private val videoSniffListener = object : WebTab.VideoSniffListener {
        override fun onVideoSniffed(found: Boolean, url: String, videoid: String) {
            // Only a positive sniff acts: it requests storage permission, passing a
            // SniffResultHandler built with the video id and URL, and an EmptyCallback.
            if (found) {
                PermissionHelper.requestStoragePermission(SniffResultHandler(this@FacebookActivity, videoid, url), EmptyCallback())
            }
        }
    }

    private fun setToolbarTranslation(translation: Float) {
        // Only scroll mode moves the tab view; otherwise it is pinned at 0. With no tab view
        // attached, nothing happens.
        if (scrollToolbarEnabled) {
            if (tabView != null) {
                tabView!!.translationY = translation
            }
        } else {
            if (tabView != null) {
                tabView!!.translationY = 0f
            }
        }
    }

    companion object helper {

        // layout params with height and width set to MATCH_PARENT
        private val CONTENT_PARAMS = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // layout params with height and width set to MATCH_PARENT
        private val COVER_SCREEN_PARAMS = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        /**
         * Both fields are set in attachBaseContext and point at the most recently attached
         * activity, until it is destroyed.
         */
        private var instance: FacebookActivity? = null

        private var tabOpener: UIController? = null

        /**
         * Process-wide: true after showDownloadBadge, and read by onResume to decide between
         * hiding and showing the badge.
         */
        private var isDownloadBadgeShown: Boolean = false

        @JvmStatic
        fun getInstance(): FacebookActivity? = instance

        @JvmStatic
        fun getTabOpener(): UIController? = tabOpener

        @JvmStatic
        fun isDownloadBadgeShown(): Boolean = isDownloadBadgeShown

        @JvmStatic
        fun setDownloadBadgeShown(shown: Boolean) {
            isDownloadBadgeShown = shown
        }

        @JvmStatic
        fun getDownloadBadge(activity: FacebookActivity): DownloadBadgeView? {
            return activity.downloadBadge
        }

        @JvmStatic
        fun downloadVideo(activity: FacebookActivity, referer: String) {
            val currentTab: WebTab? = activity.tabsManager.currentTab()
            val videoInfo = currentTab?.getVideoInfo()
            // Needs a successful video info with at least one stream, and downloads only the first
            // stream. Failures are printed, not reported.
            if (videoInfo != null && videoInfo.isSuccess() && videoInfo.streams.size > 0) {
                // Type 0 names the file after the video title; any other type uses the stream's
                // display title.
                if (videoInfo.type == 0) {
                    // single stream, named after the video title
                    val stream = videoInfo.streams[0]

                    try {
                        val request = Request(Uri.parse(stream.url), referer)
                        val url = stream.url
                        val mimeType = stream.mimeType
                        val size = stream.size
                        val title = videoInfo.title
                        activity.startDownload(activity, request, url, mimeType, size, title)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }


                } else {
                    val stream = videoInfo.streams[0]
                    try {
                        val request = Request(Uri.parse(stream.url), referer)
                        val size = stream.size
                        val url = stream.url
                        val mimeType = stream.mimeType
                        val title = stream.displayTitle


                        activity.startDownload(activity, request, url, mimeType, size, title)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }


                }
            }
        }


        // download from the dialog
        @JvmStatic
        fun downloadVideoFromUrl(activity: FacebookActivity, url: String?, referer: String?) {
            // Null or empty URLs are ignored.
            if (TextUtils.isEmpty(url)) {
                return
            }
            val currentTab: WebTab? = activity.tabsManager.currentTab()
            val videoInfo = currentTab?.getVideoInfo()

            // The caller's URL is downloaded, but mime type and title come from the current tab's
            // first stream, and the size passed is 0.
            if (videoInfo != null && videoInfo.isSuccess() && videoInfo.streams.size > 0) {


                val stream = videoInfo.streams[0]

                try {
                    val request = Request(Uri.parse(url), referer)
                    val mimeType = stream.mimeType
                    val title = stream.displayTitle
                    activity.startDownload(activity, request, url!!, mimeType, 0L, title)
                } catch (e: Exception) {
                    e.printStackTrace()
                }


            }
        }


        @JvmStatic
        fun getBillingManager(activity: FacebookActivity): BillingManager? {
            return activity.billingManager
        }


        @JvmStatic
        fun applyHomeAd(activity: FacebookActivity, adapter: IAdAdapter?) {
            activity.showHomeAd(adapter)
        }

        @JvmStatic
        fun loadUrl(activity: FacebookActivity, url: String) {

            val currentTab = activity.tabsManager.currentTab()

            // Empty URLs, or no current tab, are ignored; the tab's state is reset before the
            // presenter loads the normalized, trimmed URL.
            if (url.isNotEmpty() && currentTab != null) {

                currentTab.resetState()
                activity.presenter?.loadUrlInCurrentView(UrlUtils.normalizeUrl(url.trim(), true, url))
            }
        }

        @JvmStatic
        fun setExitAdShown(activity: FacebookActivity, shown: Boolean) {
            // Called by the exit dialog's dismiss listener to end the exit-ad stage.
            activity.exitAdShown = shown
        }

        @JvmStatic
        fun setToolbarOffset(activity: FacebookActivity, offset: Float) {
            activity.setToolbarTranslation(offset)
        }

        @JvmStatic
        fun checkUrlGuide(activity: FacebookActivity): Boolean {
            return activity.checkUrlGuide()
        }

        @JvmStatic
        fun showExitAd(activity: FacebookActivity, adapter: IAdAdapter) {
            activity.showExitAd(adapter)
        }

        @JvmStatic
        fun refreshDownloadBadge(activity: FacebookActivity) {
            activity.showDownloadBadge()
        }

        /**
         * Must run after setContentView, because it reads the first child of android.R.id.content.
         */
        fun tintStatusBar(activity: Activity, color: Int) {
            // Makes the status bar translucent and places a colored view as tall as the status bar
            // on the decor view behind it.
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            val identifier = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
            val statusBarHeight = activity.resources.getDimensionPixelSize(identifier)
            val statusView = View(activity)
            statusView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight)
            statusView.setBackgroundColor(activity.resources.getColor(color))
            (activity.window.decorView as ViewGroup).addView(statusView)
            val content = activity.findViewById<View>(android.R.id.content) as ViewGroup
            val rootView = content.getChildAt(0) as ViewGroup
            // fitsSystemWindows pads the root below the translucent status bar, so content doesn't
            // sit under the colored strip.
            rootView.fitsSystemWindows = true
            rootView.clipToPadding = true
        }

        fun preloadTabInterstitial(context: Context) {
            // Preloads only when hasSettings() is false, there are at least 2 downloads, and more
            // than 30 minutes (1800000 ms) have passed since the last interstitial.
            if (!BrowserApp.getApp()?.hasSettings()!!) {
                if (BrowserApp.getApp()?.getSettings()!!.getDownloadCount() >= 2) {
                    val now = System.currentTimeMillis()
                    if (now - BrowserApp.getApp()?.getSettings()!!.getLastInterstitialTime() > 1800000L) {
                        AdLoader.getInstance("slot_download_insterstitial", context).preloadAds(context)
                    }
                }
            }
        }

        fun showTabInterstitial(activity: Activity) {
            Analytics.getInstance().logEvent("ad_tab_come", null)
            if (!BrowserApp.getApp()?.hasSettings()!!) {
                Analytics.getInstance().logEvent("ad_tab_ad_open", null)
                if (NetworkUtils.isNetworkConnected(BrowserApp.getApp())) {
                    Analytics.getInstance().logEvent("ad_tab_with_network", null)
                    val mediations = arrayListOf("ab_interstitial_h", "ab_interstitial_m",
                            "lovin_media_interstitial", "ab_interstitial")
                    // Slots are listed in priority order; the adapter is looked up before the
                    // download and time rules are checked.
                    val adapter = AdLoader.findAdapter(BrowserApp.getApp(), mediations, true,
                            "slot_download_insterstitial", "slot_muti_insterstitial", "slot_videoplay_insterstitial")
                    if (BrowserApp.getApp()?.getSettings()!!.getDownloadCount() >= 2) {
                        val now = System.currentTimeMillis()
                        if (now - BrowserApp.getApp()?.getSettings()!!.getLastInterstitialTime() > 1800000L) {
                            Analytics.getInstance().logEvent("ad_tab_meetrule", null)
                            if (adapter != null) {
                                // The timestamp is written before showing, so a shown tab
                                // interstitial starts a new 30-minute gap.
                                BrowserApp.getApp()?.getSettings()!!.setLastInterstitialTime(System.currentTimeMillis())
                                adapter.show(activity, "ad_tab")
                                // The analytics event shows which slot actually supplied the ad.
                                if (adapter.getSlotName().equals("slot_download_insterstitial")) {
                                    AnalyticsLogger.sharedInstance.logAdEvent(adapter, "ad_tab_adshow")
                                } else if (adapter.getSlotName().equals("slot_videoplay_insterstitial")) {
                                    AnalyticsLogger.sharedInstance.logAdEvent(adapter, "ad_tab_adshow_exit")
                                } else {
                                    AnalyticsLogger.sharedInstance.logAdEvent(adapter, "ad_tab_adshow_muti")
                                }
                                AdLoader.registerClickEvent(adapter, "ad_tab_adclick")
                                return
                            }
                            // When the rules pass but no ad is ready, one is preloaded for the
                            // next attempt.
                            preloadTabInterstitial(activity)
                            Analytics.getInstance().logEvent("ad_tab_noads_requireads", null)
                            return
                        }
                    }
                    Analytics.getInstance().logEvent("ad_tab_not_meetrule", null)
                } else {
                    Analytics.getInstance().logEvent("ad_tab_with_no_network", null)
                }
            } else {
                Analytics.getInstance().logEvent("ad_tab_ad_close", null)
            }
        }

        fun showMultiInterstitial(activity: Activity) {
            Analytics.getInstance().logEvent("ad_muti_come", null)
            if (!BrowserApp.getApp()?.hasSettings()!!) {
                // Needs only one download and has no 30-minute rule, but showing an ad still
                // writes the shared timestamp, which delays the next tab interstitial.
                if (BrowserApp.getApp()?.getSettings()!!.getDownloadCount() >= 1) {
                    Analytics.getInstance().logEvent("ad_muti_ad_open", null)
                    if (NetworkUtils.isNetworkConnected(BrowserApp.getApp())) {
                        Analytics.getInstance().logEvent("ad_muti_with_network", null)
                        val mediations = arrayListOf("ab_interstitial_h", "ab_interstitial_m",
                                "lovin_media_interstitial", "ab_interstitial")
                        val adapter = AdLoader.findAdapter(BrowserApp.getApp(), mediations, true,
                                "slot_muti_insterstitial", "slot_download_insterstitial",
                                "slot_videoplay_insterstitial")
                        Analytics.getInstance().logEvent("ad_muti_meetrule", null)
                        if (adapter != null) {
                            BrowserApp.getApp()?.getSettings()!!.setLastInterstitialTime(System.currentTimeMillis())
                            adapter.show(activity, "ad_muti")
                            if (adapter.getSlotName().equals("slot_muti_insterstitial")) {
                                AnalyticsLogger.sharedInstance.logAdEvent(adapter, "ad_muti_adshow")
                            } else if (adapter.getSlotName().equals("slot_download_insterstitial")) {
                                AnalyticsLogger.sharedInstance.logAdEvent(adapter, "ad_muti_adshow_tab")
                            } else {
                                AnalyticsLogger.sharedInstance.logAdEvent(adapter, "ad_muti_adshow_exit")
                            }
                            AdLoader.registerClickEvent(adapter, "ad_muti_adclick")
                            return
                        }
                        // no ad ready, request one for the next time
                        if (!BrowserApp.getApp()?.hasSettings()!!) {
                            if (BrowserApp.getApp()?.getSettings()!!.getDownloadCount() >= 1) {
                                AdLoader.getInstance("slot_muti_insterstitial", activity).preloadAds(activity)
                            }
                        }
                        Analytics.getInstance().logEvent("ad_muti_noads_requireads", null)
                        return
                    }
                    Analytics.getInstance().logEvent("ad_muti_with_no_network", null)
                    return
                }
            }
            Analytics.getInstance().logEvent("ad_muti_ad_close", null)
        }
    }

    private var exitAdContainer: AdContainer? = null
    /**
     * True while the exit ad dialog is showing; the dialog's dismiss listener resets it.
     */
    private var exitAdShown: Boolean = false
    /**
     * Set by handleNewIntent for guide intents and used once by onResume.
     */
    private var skipNextResume: Boolean = false


    private fun showHomeAd(adapter: IAdAdapter?) {
        if (adapter != null) {
            // The home slot's view config is used even when the adapter came from the downloads
            // slot; a null adapter or a null ad view leaves the card unchanged.
            val viewBinder = AdLoader.getConfig("slot_home_native")
            val adView = adapter.getAdView(this, viewBinder)
            if (adView != null) {
                findViewById<CardView>(R.id.ad_container).removeAllViews()
                findViewById<CardView>(R.id.ad_container).addView(adView)
                findViewById<CardView>(R.id.ad_container).visibility = View.VISIBLE
                if ("slot_home_native" == adapter.getSlotName()) {
                    AnalyticsLogger.sharedInstance.logAdEvent(adapter, "ad_facebooktab_adshow")
                } else {
                    AnalyticsLogger.sharedInstance.logAdEvent(adapter, "ad_facebooktab_adshow_download")
                }
                AdLoader.registerClickEvent(adapter, "ad_facebooktab_adclick")
            }
        }
    }

    private fun requestHomeAd(cacheFirst: Boolean) {
        Analytics.getInstance().logEvent("ad_homepage_adrequest", null)
        // When loading ends, adapters are searched again with the same cache setting, and the ad
        // is applied only while the activity is visible.
        AdLoader.getInstance("slot_home_native", this).loadAds(this, 2, 2000L, cacheFirst, object : AdLoadListener() {
            override fun onAdLoaded() {
                Analytics.getInstance().logEvent("ad_homepage_adrequest_success", null)
                if (this@FacebookActivity.isVisible()) {
                    val mediations = arrayListOf("adm_h", "adm_m", "lovin_media", "adm")
                    val adapter = AdLoader.findAdapter(this@FacebookActivity, mediations, cacheFirst,
                            "slot_home_native", "slot_downloads_native")
                    applyHomeAd(this@FacebookActivity, adapter)
                }
            }
        })
    }

    private fun checkUrlGuide(): Boolean {
        // True only when all five hold: the link download never used, at least one download, the
        // guide finished, and the URL guide neither shown nor dismissed.
        return !preferences!!.hasUsedLinkDownload() && preferences!!.hasDownloaded() && preferences!!.isGuideFinished()
                && !preferences!!.isUrlGuideShown() && !preferences!!.isUrlGuideDismissed()
    }

    fun showUrlGuideDialog() {

        val view = LayoutInflater.from(this).inflate(R.layout.dialog_guild_url, null, false)
        val actionButton = view.findViewById<Button>(R.id.bt_action)
        val closeButton = view.findViewById<View>(R.id.iv_delete)

        val builder = AlertDialog.Builder(this)
        val dialog = builder.create()
        // The action opens FilesActivity on tab index 0, the download-with-link page, and closes
        // the dialog.
        actionButton.setOnClickListener {
            Analytics.getInstance().logEvent("home_url_tab_click", null)
            // go to the download with link page
            val intent = Intent(this, FilesActivity::class.java)
            intent.putExtra("TAB_INDEX", 0)
            this.startActivity(intent)
            Analytics.getInstance().logEvent("downloadwithlink_show")
            dialog.dismiss()
            Analytics.getInstance().logEvent("urlguide_diaglog_try_click", null)
        }

        dialog.setOnKeyListener(BackKeyLogListener)
        // A mutable holder gives the close listener access to the dialog.
        val dialogRef = Ref.ObjectRef<AlertDialog?>()
        dialogRef.element = dialog
        closeButton.setOnClickListener(DialogCloseListener(dialogRef))
        dialog.setView(view)
        // Touching outside doesn't close it; only the close button, the action or the key listener
        // do.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        Analytics.getInstance().logEvent("urlguide_diaglog_show", null)
        // Marking it shown makes checkUrlGuide false from now on.
        preferences!!.setUrlGuideShown(true)
    }

    private fun showExitAd(adapter: IAdAdapter) {
        val app = BrowserApp.getApp()
        // If no ad view comes back, the dialog still opens, with just the exit button.
        val view = LayoutInflater.from(app).inflate(R.layout.dialog_exit, null, false)
        exitAdContainer = view.findViewById<AdContainer>(R.id.exitad)
        val viewBinder = AdLoader.getConfig("slot_home_native")
        val adView = adapter.getAdView(this, viewBinder)

        if (adView != null) {
            exitAdContainer!!.removeAllViews()
            exitAdContainer!!.addView(adView)
            exitAdContainer!!.visibility = View.VISIBLE
            AdViewBinder.bind(this, adapter, exitAdContainer, adView)

        }
        val exitClick = view.findViewById<TextView>(R.id.exit)
        exitClick.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                exitBrowser()
            }
        })
        try {
            exitDialog = Dialog(this, R.style.DialogTheme)
            exitDialog!!.setContentView(view)
            val window = exitDialog!!.window!!
            // Shown as a full-width sheet at the bottom of the screen.
            window.setGravity(Gravity.BOTTOM)
            window.setWindowAnimations(R.style.main_menu_animStyle)
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            exitDialog!!.show()

            if ("slot_downloads_native" == adapter.getSlotName()) {
                AnalyticsLogger.sharedInstance.logAdEvent(adapter, "ad_appexit_adshow")
            } else {
                AnalyticsLogger.sharedInstance.logAdEvent(adapter, "ad_appexit_adshow_home")

            }
            AdLoader.registerClickEvent(adapter, "ad_appexit_adclick")

            // Set before the listeners, so closeBrowser exits on the next back press while the
            // dialog is up.
            exitAdShown = true
            exitDialog!!.setOnDismissListener { setExitAdShown(this@FacebookActivity, false) }
            // Returns true for every key, so back exits the browser and all other keys are
            // consumed.
            exitDialog!!.setOnKeyListener { dialog, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    exitBrowser()
                }
                true
            }

        } catch (e: Exception) {
        }

    }

    private var exitDialog: Dialog? = null

    @SuppressLint("HandlerLeak")
    val uiHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // what 1: a download is queued; the badge shows only if the downloading page isn't set
            // up yet.
            if (msg.what == 1) {
                // download queued, the ad has not finished yet
                Toast.makeText(this@FacebookActivity, R.string.download_pending, Toast.LENGTH_LONG).show()
                val filesActivity = FilesActivity.getInstance()
                val initPage = filesActivity?.getDownloadingFragment()?.isPageInitialized() == true

                if (initPage.not()) {
                    preferences!!.setDownloadBadgeVisible(true)
                    showDownloadBadge()
                }

            } else if (msg.what == 2) {
                // download finished
                val filesActivity = FilesActivity.getInstance()
                val initPage = filesActivity?.getDownloadingFragment()?.isPageInitialized() == true
                if (initPage.not()) {
                    preferences!!.setDownloadBadgeVisible(true)
                    showDownloadBadge()
                }

                // what 2: the download finished; msg.obj must hold the file path as a String, and
                // it goes out in a "download_complete_fb" broadcast.
                val path = msg.obj as String
                val intent = Intent("download_complete_fb")
                intent.putExtra("path", path)
                sendBroadcast(intent)


            } else if (msg.what == 3) {
                // what 3 downloads the current tab's sniffed video with an empty referer; 114
                // exits the browser, and 119 runs AutoHideAction on the UI thread.
                downloadVideo(this@FacebookActivity, "")
            } else if (msg.what == 4) {
                // nothing to do for this message
            } else if (msg.what == 114) {
                exitBrowser()
            } else if (msg.what == 119) {
                runOnUiThread(AutoHideAction(this@FacebookActivity))
            }
        }
    }


    fun exitBrowser() {

        // The tab view is detached first, then data is cleared while the current tab still exists,
        // before shutdown.
        tabView.removeFromParent

        clearWebData()
        val initTabCount = tabsManager.tabCount()
        var count = 0
        tabsManager.shutdown()
        tabView = null
        if (initTabCount > 0) {
            while (++count < initTabCount) {
            }
        }
        // The exit dialog is dismissed before finish, so it doesn't outlive the activity window.
        exitDialog?.dismiss()
        this@FacebookActivity.finish()

    }

    private fun showDownloadBadge() {
        // Does nothing until onCreate has created the badge.
        val badge = downloadBadge ?: return
        badge.setBadgeTextSize(5.0f, false)
        // Padding is 4.5 dp rounded: at density 3 that is 14 px.
        downloadBadge?.setBadgePadding((BrowserApp.getApp()!!.resources.displayMetrics.density * 4.5f + 0.5f).toInt(), false)
        var offsetX = 0f
        if (findViewById<Button>(R.id.downloads) != null) {
            val tabWidth = ScreenUtils.getScreenWidth(BrowserApp.getApp()) / 3
            val bounds = Rect()
            val text = getString(R.string.action_download)
            findViewById<Button>(R.id.downloads)!!.paint.getTextBounds(text, 0, text.length, bounds)
            val textWidth = bounds.width()
            // The badge sits near the right edge of the label within a third of the screen. For
            // 1080 px width, 120 px text and density 3: (360−120)/2 − 27 = 93 px; a negative
            // result is replaced by 0.
            val offset = if (tabWidth > textWidth) {
                ((tabWidth - textWidth) / 2 - (BrowserApp.getApp()!!.resources.displayMetrics.density * 9.0f + 0.5f).toInt()).toFloat()
            } else {
                0f
            }
            if (!(offset < 0f)) {
                offsetX = offset
            }
        }
        downloadBadge?.bindTarget(findViewById<Button>(R.id.downloads))
        downloadBadge?.setGravityOffset(offsetX, 29.0f, false)
        downloadBadge?.setBadgeBackgroundColor(resources.getColor(R.color.error_red))
        downloadBadge?.setBadgeText("")
        if (downloadBadge?.parent != null) {
            (downloadBadge?.parent as ViewGroup).setBackgroundColor(ContextCompat.getColor(this, R.color.transparent))
        }
        // Records the badge as shown for onResume and lets FilesActivity update its link guide.
        isDownloadBadgeShown = true
        FilesActivity.getInstance()?.updateLinkGuide()
    }

    private fun initAdFreeBilling() {
        // Created on demand, since the click may come before onCreate's billing manager exists.
        if (billingManager == null) {
            billingManager = BillingManager(this)
        }
        billingManager?.showBillingDialog(null)
    }

    private fun startDownload(context: Context, request: Request, url: String, mimeType: String, size: Long, title: String) {
        DownloadStarter(context, request, url, mimeType, null, size, null, false, title).checkAndStart()
    }


    /**
     * Returns with an empty price or after an ad-free purchase. Otherwise it splits the currency
     * from the number and shows the price next to a doubled one.
     */
    private fun showRewardDialog() {

        val price = preferences!!.getAdFreePrice()
        if (price.isEmpty()) return
        if (preferences!!.isAdFree()) return
        var currencyMarker = 0
        var endMarker = false
        // A price that starts with a non-digit has its currency first; the loop then stops at the
        // first digit.
        if (!Character.isDigit(price[0])) {
            endMarker = true
        }

        loop@ for (i in price.indices) {
            if (Character.isDigit((price[i]))) {
                currencyMarker = i
                if (endMarker) break@loop
            }
        }

        var currencyStr = ""
        var intStr = ""
        var floatStr = ""

        // "US$3.99": marker 3, currency "US$", number "3.99", doubled "US$7.98".
        if (endMarker) {//USD,3.99
            currencyStr = price.substring(0, currencyMarker)
            intStr = price.substring(currencyMarker)
            floatStr = price.replace(",", ".", false)
            intStr = intStr.replace(",", ".", false)
        } else {//4,99 USD

            // "4,99 €": the last digit is at index 3, currency " €", number "4.99", so "4.99 €"
            // and "9.98 €".
            currencyStr = price.substring(currencyMarker + 1)
            val intStrTemp = price.substring(0, currencyMarker + 1)
            intStr = intStrTemp.replace(",", ".", false)
            floatStr = price.replace(",", ".", false)
        }
        // BigDecimal keeps the decimal digits exactly; text it can't parse throws to the caller.
        val floatValue = BigDecimal(intStr)
        val intValue = floatValue.multiply(BigDecimal(2))
        val bi = intValue.toString()

        val adfreeDialog = AdFreeDialog(this)
        val intPriceStr = if (endMarker) {
            currencyStr + bi
        } else {
            bi + currencyStr
        }
        val floatPriceStr = floatStr

        adfreeDialog.showAdFreeDialog(floatPriceStr, intPriceStr)
    }
}
