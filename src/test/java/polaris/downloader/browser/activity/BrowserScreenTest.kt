/*
 * Robolectric tests of the browser screen's view wiring around its tab WebView. Each test opens
 * MainActivity and reaches the current tab's WebView through tabsManager. It then drives that
 * WebView's client and chrome client directly, or clicks toolbar views and idles the main looper
 * so posted work runs. The tests cover launch from the splash, the toolbar history buttons, the
 * error panel, scroll-away toolbar, new windows as tabs, full-screen video, and the file chooser.
 */
package polaris.downloader.browser.activity

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.VideoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import polaris.downloader.MainActivity
import polaris.downloader.SplashActivity
import polaris.downloader.view.FBChromeClient
import polaris.downloader.view.FBWebClient
import preferences.AppPreferences
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BrowserScreenTest {

    /**
     * Built without an intent, so the activity starts as if from the launcher with no extras.
     */
    private fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun webView(activity: MainActivity): WebView = activity.tabsManager.currentTab()!!.webView

    /**
     * Idling after the click runs anything the click posts to the main looper before the test
     * checks it.
     */
    private fun click(activity: MainActivity, id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The launch chain ends on the browser screen with one tab wired to the app's clients.
     */
    @Test
    fun launcherOpensBrowserScreenWithTab() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS)
        val next: Intent = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)

        val activity = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val web = webView(activity)
        // The current tab's WebView is the first child of the content frame.
        assertSame(web, activity.findViewById<ViewGroup>(R.id.content_frame).getChildAt(0))
        assertTrue(shadowOf(web).webViewClient is FBWebClient)
        assertTrue(shadowOf(web).webChromeClient is FBChromeClient)
        // The same web client object also serves as the page's "FBDownloader" JavaScript bridge.
        assertSame(shadowOf(web).webViewClient, shadowOf(web).getJavascriptInterface("FBDownloader"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.guide).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.network_error).visibility)
    }

    /**
     * The browser button hides the guide, loads the home page and records that the guide is
     * finished.
     */
    @Test
    fun browseHidesGuideAndLoadsHome() {
        val activity = open()
        click(activity, R.id.browser)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.guide).visibility)
        assertEquals("https://m.facebook.com/", shadowOf(webView(activity)).lastLoadedUrl)
        assertTrue(activity.getPreferences()!!.isGuideFinished())
    }

    @Test
    fun toolbarButtonsWorkOnTabHistory() {
        val activity = open()
        click(activity, R.id.browser)
        val web = shadowOf(webView(activity))
        // Two history entries give the page somewhere to go back and forward to.
        web.pushEntryToHistory("https://m.facebook.com/")
        web.pushEntryToHistory("https://m.facebook.com/a")
        click(activity, R.id.back)
        assertEquals(1, web.goBackInvocations)
        click(activity, R.id.forward)
        assertEquals(1, web.goForwardInvocations)
        click(activity, R.id.fresh)
        assertEquals(1, web.reloadInvocations)
        webView(activity).loadUrl("https://m.facebook.com/watch/")
        // Home loads the home URL again after another page was opened.
        click(activity, R.id.home)
        assertEquals("https://m.facebook.com/", web.lastLoadedUrl)
        // No history left on the only tab: back closes the browser, whose first step is the guide.
        web.setCanGoBack(false)
        click(activity, R.id.back)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.guide).visibility)
    }

    /**
     * Load errors show the error panel only once the guide is gone; retry reloads and hides the
     * panel.
     */
    @Test
    fun pageErrorShowsPanelAndRetryReloads() {
        val activity = open()
        val web = webView(activity)
        val client = shadowOf(web).webViewClient
        // Over the guide the panel stays hidden.
        client.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", "https://m.facebook.com/")
        // While the guide covers the page, the error panel stays hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.network_error).visibility)
        click(activity, R.id.browser)
        client.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", "https://m.facebook.com/")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.network_error).visibility)
        // Retry reloads the same WebView once and hides the panel again.
        click(activity, R.id.refresh)
        assertEquals(1, shadowOf(web).reloadInvocations)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.network_error).visibility)
    }

    /**
     * With "scroll_toolbar" on, the toolbar sits inside the content frame and slides by its own
     * height with vertical swipes.
     */
    @Test
    fun toolbarScrollsAwayAndBackWhenPreferenceIsOn() {
        // Written straight to the app's preference file and committed before the activity is
        // created, which is when the setting is read.
        RuntimeEnvironment.getApplication().getSharedPreferences(AppPreferences.FILE_NAME, 0)
                .edit().putBoolean("scroll_toolbar", true).commit()
        val activity = open()
        val toolbar = activity.findViewById<View>(R.id.toolbar_layout)
        assertSame(activity.findViewById<View>(R.id.content_frame), toolbar.parent)
        assertTrue(toolbar.height > 0)
        swipe(webView(activity), 400f, 100f)
        // A swipe up, y 400 to 100, moves the toolbar up by its full height; 0.5 px is the allowed
        // error.
        assertEquals(-toolbar.height.toFloat(), toolbar.translationY, 0.5f)
        swipe(webView(activity), 100f, 400f)
        // A swipe down, y 100 to 400, brings it back to 0.
        assertEquals(0f, toolbar.translationY, 0.5f)
    }

    /**
     * With the preference unset, the toolbar stays in ui_layout and does not move on swipes.
     */
    @Test
    fun toolbarStaysWhenPreferenceIsOff() {
        val activity = open()
        val toolbar = activity.findViewById<View>(R.id.toolbar_layout)
        assertSame(activity.findViewById<View>(R.id.ui_layout), toolbar.parent)
        swipe(webView(activity), 400f, 100f)
        assertEquals(0f, toolbar.translationY, 0f)
    }

    /**
     * A down and an up event only, 100 ms apart, then 500 ms of looper time so any toolbar
     * animation finishes.
     */
    private fun swipe(view: View, fromY: Float, toY: Float) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50f, fromY, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 50f, toY, 0))
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
    }

    /**
     * A page window request opens a second tab in place of the first; closing it brings the first
     * back.
     */
    @Test
    fun pageWindowOpensNewTabAndClosingItReturns() {
        val activity = open()
        val first = webView(activity)
        val transport = first.WebViewTransport()
        // The message carries the WebViewTransport, whose WebView the activity fills in with the
        // new tab.
        val message = Handler(Looper.getMainLooper()).obtainMessage(0, transport)
        shadowOf(first).webChromeClient.onCreateWindow(first, false, true, message)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, activity.tabsManager.tabCount())
        val second = webView(activity)
        assertSame(second, transport.webView)
        val frame = activity.findViewById<ViewGroup>(R.id.content_frame)
        assertSame(second, frame.getChildAt(0))
        // The first tab is detached from the frame while the new one shows.
        assertNull(first.parent)

        // Closing the window removes its tab and puts the first WebView back in the frame.
        shadowOf(second).webChromeClient.onCloseWindow(second)
        assertEquals(1, activity.tabsManager.tabCount())
        assertSame(first, frame.getChildAt(0))
    }

    /**
     * A full-screen video is added to a container on the window's decor view and hides the page
     * until playback ends.
     */
    @Test
    fun fullscreenVideoCoversPageUntilPlaybackEnds() {
        val activity = open()
        val web = webView(activity)
        val video = VideoView(activity)
        var hidden = 0
        shadowOf(web).webChromeClient.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden++ })
        assertNotNull(video.parent)
        assertSame(activity.window.decorView, (video.parent as View).parent)
        assertEquals(View.INVISIBLE, web.visibility)

        // Playback ending removes the video, calls the hide callback once and shows the page
        // again.
        shadowOf(video).onCompletionListener.onCompletion(MediaPlayer())
        assertNull(video.parent)
        assertEquals(1, hidden)
        assertEquals(View.VISIBLE, web.visibility)
    }

    /**
     * On a tab without history, back closes the full-screen video first and leaves the guide
     * hidden.
     */
    @Test
    fun backClosesFullscreenVideoOnTabWithoutHistory() {
        val activity = open()
        click(activity, R.id.browser)
        val web = webView(activity)
        shadowOf(web).setCanGoBack(false)
        val video = VideoView(activity)
        var hidden = 0
        shadowOf(web).webChromeClient.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden++ })
        activity.onBackPressed()
        assertNull(video.parent)
        assertEquals(1, hidden)
        assertEquals(View.VISIBLE, web.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.guide).visibility)
    }

    /**
     * A page's file request starts a chooser for result and answers the page's callback once, even
     * if a second result arrives.
     */
    @Test
    fun fileChooserAnswersPageOnce() {
        val activity = open()
        val web = webView(activity)
        val answers = mutableListOf<Array<Uri>?>()
        shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { answers.add(it) }, Params())
        val request = shadowOf(activity).nextStartedActivityForResult
        // The activity's request code for file choosing, matched when the result returns.
        assertEquals(1111, request.requestCode)
        assertEquals(Intent.ACTION_CHOOSER, request.intent.action)

        val file = Uri.parse("content://media/external/images/1")
        // Two identical results are delivered, but only the first reaches the page.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(file))
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(file))
        assertEquals(1, answers.size)
        assertEquals(file, answers[0]!![0])
    }

    /**
     * Minimal chooser parameters: one image type, single open mode, with a GET_CONTENT intent as
     * the base.
     */
    private class Params : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }
}
