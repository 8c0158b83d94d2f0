/*
 * One download per test runs against a loopback server whose first response stalls halfway. This
 * lets the running state be seen before release lets the response finish, and a pause followed by
 * a later request exercises the Range path. Notifications are found by channel and by reading
 * their RemoteViews applied into a throwaway FrameLayout. Taps are sent as broadcasts carrying the
 * download's id. setUp resets the statics of the download manager and the notifier by reflection,
 * because Robolectric builds a new application for each test while those singletons stay in the
 * class.
 */
package notification

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import polaris.downloader.BrowserApp
import polaris.downloader.browser.activity.FilesActivity
import polaris.downloader.download.DownloadManager
import polaris.downloader.download.Request
import polaris.downloader.videoplayer.VideoPlayerActivity
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** A download from a local server, followed through its status-bar notifications and their taps. */
@RunWith(RobolectricTestRunner::class)
class DownloadNotificationsTest {
    /**
     * Getters, so each use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication() as BrowserApp
    private val nm get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private lateinit var server: HttpServer
    /**
     * Opened once, by the test or by tearDown, so a stalled server thread does not wait out its 20
     * s after the test.
     */
    private val release = CountDownLatch(1)
    /**
     * Counts responses; only the first one stalls.
     */
    private val requests = AtomicInteger()
    /**
     * 200,000 bytes, each the low byte of its index, so the content depends on its offset.
     */
    private val body = ByteArray(200_000) { it.toByte() }
    private val file get() = File(app.getExternalFilesDir("dl"), "v.mp4")

    @Before
    fun setUp() {
        // The first request sends half the file and holds the rest until the test releases it;
        // a later one answers its Range.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/v.mp4") { ex ->
            val from = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
            // For 100000 this gives Content-Range bytes 100000-199999/200000 and status 206, with
            // a length of 100000.
            if (from > 0) ex.responseHeaders.add("Content-Range", "bytes $from-${body.size - 1}/${body.size}")
            ex.sendResponseHeaders(if (from > 0) 206 else 200, (body.size - from).toLong())
            // The first response sends 100,000 bytes, flushes them so the client sees progress,
            // then waits.
            if (requests.getAndIncrement() == 0) {
                ex.responseBody.write(body, 0, 100_000)
                ex.responseBody.flush()
                // Waits up to 20 s, then sends the rest anyway.
                release.await(20, TimeUnit.SECONDS)
                ex.responseBody.write(body, 100_000, 100_000)
            } else {
                ex.responseBody.write(body, from, body.size - from)
            }
            ex.close()
        }
        server.start()
        // The download manager and the notifier's manager are singletons of an earlier test's app.
        DownloadManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Points the notifier at this test's NotificationManager, whose shadow the asserts read.
        DownloadNotifier::class.java.getDeclaredField("notificationManager").apply { isAccessible = true }.set(null, nm)
        DownloadManager.getInstance().init(app)
        val request = Request("http://127.0.0.1:${server.address.port}/v.mp4")
        request.setDestination(file.parent!!, file.name)
        DownloadManager.getInstance().startDownload(request)
    }

    @After
    fun tearDown() {
        release.countDown()
        server.stop(0)
    }

    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * Inflates the RemoteViews into a fresh layout, since a custom notification's text can only be
     * read from its views.
     */
    private fun text(n: Notification, id: Int): String =
        n.contentView.apply(app, FrameLayout(app)).findViewById<TextView>(id).text.toString()

    /** The download's notification, once its left text reads [state]. */
    private fun awaitState(state: String): Notification {
        var found: Notification? = null
        waitFor(state) {
            // Matches the channel and the left status text, since the same notification moves from
            // running to paused to finished.
            found = nm.activeNotifications.map { it.notification }
                .firstOrNull { it.channelId == "download_notify" && text(it, R.id.notification_text_left) == state }
            found != null
        }
        return found!!
    }

    private fun tap(action: String) {
        // The notification id is the download id plus 4096, so a notification with id 4097 sends
        // 1.
        val id = nm.activeNotifications.first { it.notification.channelId == "download_notify" }.id - 4096
        // The explicit package delivers the broadcast to the app's own receiver.
        app.sendBroadcast(Intent("polaris.view.videodownloader.intent.action.$action").setPackage(app.packageName)
            .putExtra("download_notification_status_key_id", id))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun runningDownloadPostsItsNotificationAndTheFinishedStateWithTheCompleteNotice() {
        val running = awaitState(app.getString(R.string.download_detail_speeding))
        assertEquals("v.mp4", text(running, R.id.notification_title))
        release.countDown()
        val finished = awaitState(app.getString(R.string.download_notify_finish))
        // The finished notification goes away when it is tapped.
        assertTrue(finished.flags and Notification.FLAG_AUTO_CANCEL != 0)
        // 2252 is the id the separate download-complete notice is posted under.
        waitFor("download-complete notice") { shadowOf(nm).getNotification(2252) != null }
        val notice = shadowOf(nm).getNotification(2252)
        assertEquals("v.mp4", text(notice, R.id.title))
        assertEquals(VideoPlayerActivity::class.java.name, shadowOf(notice.contentIntent).savedIntent.component!!.className)
        // A tap on the finished item's icon takes its notification away and opens the file.
        tap("download_nofity_onclick")
        assertEquals(VideoPlayerActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(nm.activeNotifications.none { it.notification.channelId == "download_notify" })
    }

    @Test
    fun tapsPauseTheRunningItemAndResumeThePausedOne() {
        // Switched off so that the end of the test can check the notice stays away.
        app.settings!!.setDownloadCompleteNotification(false)
        awaitState(app.getString(R.string.download_detail_speeding))
        // A tap on the running item pauses it; release then frees the stalled server thread.
        tap("download_nofity_onclick")
        release.countDown()
        awaitState(app.getString(R.string.download_detail_pause))
        // A tap on the body opens the downloads list.
        tap("download_nofity_not_done_onclick")
        val list = shadowOf(app).nextStartedActivity
        assertEquals(FilesActivity::class.java.name, list.component!!.className)
        // TAB_INDEX 1 is the tab the downloads list opens on.
        assertEquals(1, list.getIntExtra("TAB_INDEX", -1))
        // So does the open-downloads action.
        tap("open_download_activity")
        assertEquals(FilesActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // A second tap on the paused item resumes it.
        tap("download_nofity_onclick")
        awaitState(app.getString(R.string.download_notify_finish))
        // More than one request shows the resume went back to the server for the remaining range.
        assertNotEquals(1, requests.get())
        // The bytes match only if the resumed part was appended at the right offset.
        assertArrayEquals(body, file.readBytes())
        // The switched-off download-complete notice stays away (it would come within seconds).
        val end = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(shadowOf(nm).getNotification(2252))
            Thread.sleep(50)
        }
    }
}
