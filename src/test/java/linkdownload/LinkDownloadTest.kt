/*
 * Each test starts a loopback HttpServer on a free port and opens the Files screen, either through
 * the browser's link button or directly with an intent. It then drives the screen with taps, while
 * waitFor steps the main looper and sleeps in real time so that parsing off the main thread can
 * answer. Page bodies are chosen by path, and every GET is logged in gets, which is how a started
 * download is detected. Dialogs are found through ShadowDialog by a view they hold, and the rows
 * they show are read from view visibility.
 */
package linkdownload

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import polaris.downloader.MainActivity
import polaris.downloader.browser.activity.FilesActivity
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R

/**
 * Issue 10: a link pasted on the Files screen's link tab is parsed, and the resolution dialog
 * (SD, HD or "no HD"), the private-video dialog or a toast follows; an SD tap starts a download.
 * A local server serves the made-up video pages and the video.
 */
@RunWith(RobolectricTestRunner::class)
class LinkDownloadTest {
    private lateinit var server: HttpServer
    /**
     * Set only after start, since the port is known only then; the handler reads it when a request
     * arrives.
     */
    private lateinit var base: String
    /**
     * Synchronized because server threads add to it while the test thread reads it.
     */
    private val gets: MutableList<String> = Collections.synchronizedList(ArrayList())

    @Before
    fun setUp() {
        // Port 0 lets the system choose a free port; the second 0 keeps the default backlog.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val meta = "<meta property=\"og:video\" content=\"$base/v/sd.mp4?a=1&amp;b=2\" />"
            val body = when (exchange.requestURI.path.removePrefix("/www.facebook.com")) {
                "/watch/og.html" -> "<html><head>$meta</head><script>x={hd_src:\"$base/v/hd.mp4\"}</script></html>"
                "/watch/og-sd.html" -> "<html><head>$meta</head></html>"
                "/watch/src.html" -> "<script>x={sd_src:\"$base/v/sd.mp4\",hd_src:\"$base/v/hd.mp4\"}</script>"
                "/watch/private.html" -> "<html><body>You must log in to continue.</body></html>"
                else -> "x".repeat(5000)
            }.toByteArray()
            // HEAD gets the length header and no body (-1) and is not logged, so gets holds only
            // real fetches.
            if (exchange.requestMethod == "HEAD") {
                exchange.responseHeaders.set("Content-Length", body.size.toString())
                exchange.sendResponseHeaders(200, -1)
            } else {
                gets.add(exchange.requestURI.toString())
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            exchange.close()
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun tearDown() {
        server.stop(0)
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // Allows 30 s of real time, while each round also moves the looper clock 100 ms.
        val end = System.currentTimeMillis() + 30000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** The browser's link tab opens the Files screen on its link page. */
    private fun openLinkTab(): ActivityController<FilesActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Drains the intents from startup so the next one read is the link tab's.
        while (shadowOf(main).nextStartedActivity != null) { }
        main.findViewById<View>(R.id.url).performClick()
        // Robolectric records the started intent without opening the screen, so the intent is fed
        // to a new controller.
        return Robolectric.buildActivity(FilesActivity::class.java, shadowOf(main).nextStartedActivity).setup()
    }

    /** Types the link and taps Download. */
    private fun download(link: String): FilesActivity {
        val files = openLinkTab().get()
        files.findViewById<EditText>(R.id.url_edit).setText(link)
        files.findViewById<View>(R.id.download).performClick()
        return files
    }

    private fun copy(text: String) {
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText("", text))
    }

    /** Waits for the dialog that holds the given view. */
    private fun dialogWith(id: Int): Dialog {
        waitFor("the dialog") {
            // Only the latest dialog is checked, so an older one still showing does not count.
            ShadowDialog.getLatestDialog()?.let { it.isShowing && it.findViewById<View>(id) != null } == true
        }
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun ogVideoPageGivesSdAndHdAndSdDownloadsTheLink() {
        download("$base/watch/og.html")
        val dialog = dialogWith(R.id.sd_rl)
        waitFor("the SD and HD rows") { dialog.shown(R.id.sd_img) && dialog.shown(R.id.hd_img) }
        dialog.findViewById<View>(R.id.sd_rl).performClick()
        // The logged request has a plain &, so the parser must have unescaped the &amp; from the
        // meta tag.
        waitFor("the download of the SD link") { gets.contains("/v/sd.mp4?a=1&b=2") }
    }

    @Test
    fun ogVideoPageWithoutHdSourceGivesNoHdRow() {
        download("$base/watch/og-sd.html")
        val dialog = dialogWith(R.id.sd_rl)
        // og-sd has the og link but no hd_src, so the dialog shows the no-HD row.
        waitFor("the no-HD row") { dialog.shown(R.id.sd_img) && dialog.shown(R.id.no_hd_rl) }
    }

    @Test
    fun pageWithOnlySdAndHdSourcesGivesBoth() {
        download("$base/watch/src.html")
        val dialog = dialogWith(R.id.sd_rl)
        waitFor("the SD and HD rows") { dialog.shown(R.id.sd_img) && dialog.shown(R.id.hd_img) }
    }

    @Test
    fun fbWatchLinkIsFollowedInTheWebViewAndTheFacebookPageParsed() {
        val files = download("$base/fb.watch/abc")
        val webView = files.findViewById<WebView>(R.id.parse_web)
        // The short link is loaded in the hidden web view rather than fetched. The test then calls
        // onPageFinished with the long page's address itself, standing where the redirect would
        // land.
        waitFor("the short link to load") { shadowOf(webView).lastLoadedUrl == "$base/fb.watch/abc" }
        shadowOf(webView).webViewClient.onPageFinished(webView, "$base/www.facebook.com/watch/src.html")
        val dialog = dialogWith(R.id.sd_rl)
        waitFor("the SD and HD rows") { dialog.shown(R.id.sd_img) && dialog.shown(R.id.hd_img) }
    }

    @Test
    fun loginPageGivesPrivateDialog() {
        val files = download("$base/watch/private.html")
        val dialog = dialogWith(R.id.bt_action)
        // single() fails if the screen holds no link fragment or more than one.
        val fragment = files.supportFragmentManager.fragments.filterIsInstance<LinkDownloadFragment>().single()
        // The checking progress must close before the private dialog's button is used.
        waitFor("the checking progress to close") { fragment.progressDialog?.isShowing == false }
        // Log in goes back to the browser.
        dialog.findViewById<View>(R.id.bt_action).performClick()
        val intent = shadowOf(files).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // The flag the login path sets on its intent back to the browser.
        assertTrue(intent.getBooleanExtra("jump_without_timeline", false))
    }

    @Test
    fun emptyFieldOrTextWithoutLinkGivesNoLinkToast() {
        // An empty field gives the toast at once, with no fetch or wait.
        val files = download("")
        assertEquals(files.getString(R.string.no_link_found), ShadowToast.getTextOfLatestToast())
        // Clears the toast so the second assert sees a new one, not the first.
        ShadowToast.reset()
        files.findViewById<EditText>(R.id.url_edit).setText("no link here")
        files.findViewById<View>(R.id.download).performClick()
        assertEquals(files.getString(R.string.no_link_found), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pastedTextIsCutToItsLinkAndADirectVideoLinkGivesSdOnly() {
        val link = "$base/fbcdn.net/v/sd.mp4"
        copy("watch this $link")
        val files = openLinkTab().get()
        val field = files.findViewById<EditText>(R.id.url_edit)
        files.findViewById<View>(R.id.paste).performClick()
        // Paste copies the whole clip as it is; only Download cuts it down to the link.
        assertEquals("watch this $link", field.text.toString())
        files.findViewById<View>(R.id.download).performClick()
        assertEquals(link, field.text.toString())
        val dialog = dialogWith(R.id.sd_rl)
        // A direct video link skips page parsing and offers SD only.
        waitFor("the SD and no-HD rows") { dialog.shown(R.id.sd_img) && dialog.shown(R.id.no_hd_rl) }
    }

    @Test
    fun clipboardNotificationPutsTheCopiedLinkInTheField() {
        // The intent the clipboard notification opens.
        val notice = Intent(RuntimeEnvironment.getApplication(), FilesActivity::class.java)
            .putExtra("TAB_INDEX", 0).putExtra("KEY_EXTRA_TYPE", 0)
        // The link is cut out of the copied text and put in the field while the screen is created.
        copy("look $base/watch/og.html")
        val controller = Robolectric.buildActivity(FilesActivity::class.java, notice).setup()
        val field = controller.get().findViewById<EditText>(R.id.url_edit)
        assertEquals("$base/watch/og.html", field.text.toString())
        copy("and $base/watch/src.html")
        // A second intent to the running screen fills the field again from the new clip.
        controller.newIntent(notice)
        assertEquals("$base/watch/src.html", field.text.toString())
    }
}
