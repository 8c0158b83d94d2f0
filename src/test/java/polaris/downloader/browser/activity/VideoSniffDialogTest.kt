/*
 * Robolectric tests of the video sniff dialog, with a local HTTP server standing behind every URL
 * involved. A video reaches the browser screen either as a loaded resource on the tab's web client
 * or through the "FBDownloader" bridge with a page id. The screen then opens the dialog, sizes the
 * SD file with a HEAD request, and fetches the page to look for an HD source. Because that work
 * runs off the main thread, waitFor alternates main looper time with real sleeps until the
 * expected view state or server request appears.
 */
package polaris.downloader.browser.activity

import android.app.Dialog
import android.net.Uri
import android.os.Looper
import android.text.format.Formatter
import android.view.View
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import polaris.downloader.BrowserApp
import polaris.downloader.MainActivity
import polaris.downloader.download.DownloadConfig
import polaris.downloader.videoplayer.VideoPlayerActivity
import polaris.downloader.view.FBWebClient
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R

/**
 * Issue 7: a video found in the browser tab opens the sniff dialog (SD with its size, Watch, HD
 * or "no HD"); SD and HD start a download, Watch opens the player. A local server serves the
 * video and the video pages that SniffResultHandler.videoPageBase points at.
 */
@RunWith(RobolectricTestRunner::class)
class VideoSniffDialogTest {
    /**
     * Rebuilt for each test and stopped in tearDown, so every test gets a fresh port.
     */
    private lateinit var server: HttpServer
    private lateinit var base: String
    /**
     * Paths of GET requests, added on the server's handler thread while the test thread reads
     * them, hence the synchronized list.
     */
    private val gets: MutableList<String> = Collections.synchronizedList(ArrayList())
    /**
     * The body served for any video path; its 123,456 bytes are the size the dialog must show.
     */
    private val video = ByteArray(123456)

    @Before
    fun setUp() {
        // Port 0 asks the system for any free port on the loopback address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            // Both page bodies hold a script with hd_src and sd_src; page 456 gives hd_src as
            // null, and any other path gets the video bytes.
            val body = when (path) {
                "/page/123" -> "<script>x={hd_src:\"$base/v/hd.mp4\",sd_src:\"$base/v/sd.mp4\"}</script>".toByteArray()
                "/page/456" -> "<script>x={hd_src:null,sd_src:\"$base/v/sd.mp4\"}</script>".toByteArray()
                else -> video
            }
            // HEAD gets only the Content-Length header; -1 tells the server that no response body
            // follows.
            if (exchange.requestMethod == "HEAD") {
                exchange.responseHeaders.set("Content-Length", body.size.toString())
                exchange.sendResponseHeaders(200, -1)
            } else {
                // Only GETs are recorded, so a recorded path means a real download, not a size
                // check.
                gets.add(path)
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            exchange.close()
        }
        server.start()
        // base is read from the bound port after start; the handler reads it only at request time,
        // so it is set by then.
        base = "http://127.0.0.1:${server.address.port}"
        // Page lookups for a video id are made against this server's /page/ path.
        SniffResultHandler.videoPageBase = "$base/page/"
        // A static flag that would otherwise carry over between tests, so it is reset for each
        // one.
        DownloadConfig.isSnifferShown = false
    }

    @After
    fun tearDown() {
        server.stop(0)
    }

    /** Lets the main looper run, with its clock moving on, until the condition holds. */
    private fun waitFor(what: String, condition: () -> Boolean) {
        // A 30 s real-time limit; each pass moves the looper clock 100 ms and sleeps 20 ms so
        // background threads can progress.
        val end = System.currentTimeMillis() + 30000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** The page's script hands a tapped inline video to the tab's "FBDownloader" bridge. */
    private fun tapInlineVideo(activity: MainActivity, videoId: String): Dialog {
        // The id picks the page: "123" serves an HD source and "456" serves none.
        val webView = activity.tabsManager.currentTab()!!.webView
        val bridge = shadowOf(webView).getJavascriptInterface("FBDownloader") as FBWebClient
        bridge.closeWebView("$base/v/sd.mp4", videoId)
        waitFor("the sniff dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun loadedVideoShowsItsServedSizeAndSdDownloadsIt() {
        val activity = start()
        val webView = activity.tabsManager.currentTab()!!.webView
        // A resource load of a video URL is enough to trigger the dialog.
        shadowOf(webView).webViewClient.onLoadResource(webView, "$base/v/sd.mp4")
        waitFor("the sniff dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        val size = dialog.findViewById<TextView>(R.id.sd_size)
        waitFor("the SD size") { size.visibility == View.VISIBLE }
        // The shown size is the formatted Content-Length from the HEAD request, matching the
        // served byte count.
        assertEquals(Formatter.formatFileSize(activity, video.size.toLong()), size.text.toString())
        // A video loaded as a resource has no page id, so there is no HD lookup.
        waitFor("the no-HD row") { dialog.findViewById<View>(R.id.no_hd_rl).visibility == View.VISIBLE }

        // Choosing SD downloads the file, shows the pending toast and turns on the download badge.
        dialog.findViewById<View>(R.id.sd_rl).performClick()
        waitFor("the download of the SD file") { gets.contains("/v/sd.mp4") }
        waitFor("the pending toast") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.download_pending) }
        assertTrue((activity.application as BrowserApp).getSettings()!!.isDownloadBadgeVisible())
    }

    @Test
    fun pageWithHdSourceShowsHdRowThatDownloadsIt() {
        val activity = start()
        val dialog = tapInlineVideo(activity, "123")
        waitFor("the HD row") { dialog.findViewById<View>(R.id.hd_img).visibility == View.VISIBLE }
        dialog.findViewById<View>(R.id.hd_rl).performClick()
        waitFor("the download of the HD file") { gets.contains("/v/hd.mp4") }
    }

    @Test
    fun pageWithoutHdSourceShowsNoHdRow() {
        val activity = start()
        val dialog = tapInlineVideo(activity, "456")
        waitFor("the no-HD row") { dialog.findViewById<View>(R.id.no_hd_rl).visibility == View.VISIBLE }
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.hd_rl).visibility)
    }

    @Test
    fun watchOpensThePlayerOnTheVideo() {
        val activity = start()
        val dialog = tapInlineVideo(activity, "123")
        // Intents started earlier are drained so the next one read is the player's.
        while (shadowOf(activity).nextStartedActivity != null) { }
        dialog.findViewById<View>(R.id.watch_rl).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, intent.component!!.className)
        // The player is opened on the SD URL that was handed to the bridge.
        assertEquals(Uri.parse("$base/v/sd.mp4"), intent.data)
    }
}
