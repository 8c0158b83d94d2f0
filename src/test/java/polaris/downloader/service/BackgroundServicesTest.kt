/*
 * Checks the app's background parts under Robolectric: the clipboard watch that posts a notice for
 * copied video links, the push service that turns a message into a notification, and the
 * keep-alive receiver that starts the watch. setUp clears the ready flag before each test. Notices
 * are read back from the shadow NotificationManager by id, 1 for the clipboard notice and 0 for a
 * push. Started services and the intents behind notifications are read through Robolectric
 * shadows, not by launching anything.
 */
package polaris.downloader.service

import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import polaris.downloader.BrowserApp
import polaris.downloader.MainActivity
import polaris.downloader.browser.activity.FilesActivity
import polaris.downloader.keepalive.KeepAliveBroadcast

@RunWith(RobolectricTestRunner::class)
class BackgroundServicesTest {
    /**
     * Getters are used rather than stored fields, so each access reads the application of the
     * running test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as BrowserApp
    private val nm get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val clipboard get() = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    @Before
    fun setUp() {
        // The clipboard notice appears only while this flag is false, so every test starts from
        // that state.
        BrowserApp.setReady(false)
    }

    /**
     * The clip label is empty because the watch is tested only on the clip's text.
     */
    private fun copy(text: String) = clipboard.setPrimaryClip(ClipData.newPlainText("", text))

    @Test
    fun copiedVideoLinkPostsNotificationThatOpensTheLinkTab() {
        // Creating the service is enough for it to react to the copies below; no start command is
        // sent.
        Robolectric.buildService(ClipboardService::class.java).create()
        copy("Watch this https://www.facebook.com/watch/?v=123")
        // The PendingIntent is unwrapped through its shadow to the intent it would launch.
        val intent = shadowOf(shadowOf(nm).getNotification(1).contentIntent).savedIntent
        assertEquals(FilesActivity::class.java.name, intent.component!!.className)
        // TAB_INDEX 0 opens the files screen on its link tab.
        assertEquals(0, intent.getIntExtra("TAB_INDEX", -1))
        // Plain text takes the notice back; nothing shows while the app is in front or the switch is off.
        copy("no link here")
        assertNull(shadowOf(nm).getNotification(1))
        BrowserApp.setReady(true)
        copy("https://www.facebook.com/watch/?v=1")
        assertNull(shadowOf(nm).getNotification(1))
        BrowserApp.setReady(false)
        // With quick download mode switched off, a link is expected to post no notice even while
        // the app is not ready.
        app.settings!!.setQuickDownloadMode(false)
        copy("https://www.facebook.com/watch/?v=2")
        assertNull(shadowOf(nm).getNotification(1))
    }

    @Test
    fun pushWithUrlPostsNotificationThatOpensMainActivityWithIt() {
        val url = "https://example.com/news"
        // The extras are keyed as the messaging library reads an incoming message: the
        // gcm.notification ones give the title and body, and url is a data field.
        val push = Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
            .putExtra("gcm.notification.title", "Title").putExtra("gcm.notification.body", "Body")
            .putExtra("url", url)
        // startCommand hands the push intent to the service, as a delivered message would.
        Robolectric.buildService(FirebasePushService::class.java, push).create().startCommand(0, 1)
        val notification = shadowOf(nm).getNotification(0)
        assertEquals("fcm_notify", notification.channelId)
        assertEquals("Title", shadowOf(notification).contentTitle)
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals(url, intent.getStringExtra("url"))
    }

    @Test
    fun keepAliveBroadcastsStartTheClipboardWatch() {
        // The app's start launches the watch on its own thread.
        val end = System.currentTimeMillis() + 10_000
        // The start posted at app launch comes from another thread, so the queue is polled for up
        // to 10 seconds.
        var started: Intent? = null
        while (started == null && System.currentTimeMillis() < end) {
            started = shadowOf(app).nextStartedService
            Thread.sleep(10)
        }
        // Taking that start here leaves the queue empty, so the checks below see only the starts
        // caused by the broadcasts.
        assertEquals(ClipboardService::class.java.name, started!!.component!!.className)
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, "android.net.conn.CONNECTIVITY_CHANGE")) {
            app.sendBroadcast(Intent(action))
            // Idling runs the registered receiver on the main looper before the queue is read.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(ClipboardService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        }
    }

    @Test
    fun bootBroadcastThatMayNotStartTheWatchInTheBackgroundReturnsNormally() {
        // From Android 8 the system refuses a background start with this exception.
        val background = object : ContextWrapper(app) {
            // The test passes only if onReceive catches this exception instead of letting it
            // escape.
            override fun startService(service: Intent?): ComponentName? = throw IllegalStateException("app is in background")
        }
        KeepAliveBroadcast().onReceive(background, Intent(Intent.ACTION_BOOT_COMPLETED))
    }
}
