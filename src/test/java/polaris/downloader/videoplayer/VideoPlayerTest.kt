/*
 * Drives the video player screen under Robolectric: each test launches it through VideoLauncher,
 * takes back the intent that launch started and builds the activity from it. The tests then play
 * the media system's part by firing the shadow video view's prepared and error listeners by hand,
 * and they click the player's controls. The helpers read state back from the player's own views,
 * so every assertion goes through what the screen shows. setUp runs before each test, so the new
 * file and the settings change are in place before any player is built.
 */
package polaris.downloader.videoplayer

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVideoView
import polaris.downloader.BrowserApp
import polaris.downloader.browser.activity.FilesActivity
import polaris.downloader.download.DownloadItemInfo
import polaris.downloader.view.VideoLauncher
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class VideoPlayerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var file: File

    @Before
    fun setUp() {
        // The file only has to exist at the path the launcher is given; preparing is simulated
        // below, so its sixteen zero bytes are never played as video.
        file = File(app.filesDir, "clip.mp4").apply { writeBytes(ByteArray(16)) }
        // No gesture wizard, so the controls show at once.
        BrowserApp.getInstance().getSettings()!!.setPlayerWizardCount(3)
    }

    /** Opens the player with the intent that the downloads list (or a notification) sends. */
    private fun open(fromNotify: Boolean): ActivityController<VideoPlayerActivity> {
        // The launcher starts the activity itself; under Robolectric that start is only recorded,
        // and the next line takes the recorded intent back.
        VideoLauncher.launch(app, fromNotify, DownloadItemInfo().apply { mFilePath = file.path; mWebsite = "https://site/v" })
        val intent = shadowOf(app).nextStartedActivity
        // Checks that the launcher aims at the player before its intent is reused.
        assertEquals(VideoPlayerActivity::class.java.name, intent.component!!.className)
        // Building from the launcher's own intent carries its extras into the player; setup() runs
        // the activity through to resumed and visible.
        return Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup()
    }

    /**
     * The player wraps a VideoView; its Robolectric shadow records the path and play state and
     * holds the listeners the tests fire.
     */
    private fun video(a: VideoPlayerActivity) =
        shadowOf(a.findViewById<MediaVideoPlayer>(R.id.media_player).videoView) as ShadowVideoView

    private fun pos(a: VideoPlayerActivity) = a.findViewById<MediaVideoPlayer>(R.id.media_player).currentPosition

    private fun text(a: VideoPlayerActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Runs main-looper tasks that fall due within ms and moves the clock, so periodic work such as
     * the time text gets a turn.
     */
    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    @Test
    fun fileFromTheListPlaysAndShowsItsTimes() {
        val a = open(false).get()
        val v = video(a)
        assertEquals(file.path, v.videoPath)
        // START with no prepare call yet shows the player asks to play as soon as it is created.
        assertEquals(ShadowVideoView.START, v.currentVideoState)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.mp_loading_panel).visibility)
        v.setDuration(90000)
        // Firing the prepared listener by hand plays the media system's part; null is passed, so
        // the player's handler must not read the MediaPlayer argument.
        v.onPreparedListener.onPrepared(null)
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.mp_loading_panel).visibility)
        a.findViewById<MediaVideoPlayer>(R.id.media_player).seekTo(5000)
        // The time text is read after a second of looper time so that any posted refresh has run:
        // 5000 ms shows as 00:05 and the 90000 ms duration as 01:30.
        idle(1000)
        assertEquals("00:05", text(a, R.id.media_controller_play_time))
        assertEquals("01:30", text(a, R.id.media_controller_total_time))
        // The copy and repost buttons act on the file's own record.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tool_copy).visibility)
    }

    @Test
    fun onlineVideoAfterAFileHasNoCopyOrRepost() {
        // A file launch comes first, so this also checks that nothing kept from that launch shows
        // the file buttons for a web address.
        open(false)
        // The intent that the sniff dialog's Watch sends: a web address and no file.
        val online = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://127.0.0.1/v.mp4"))
            .setClass(app, VideoPlayerActivity::class.java).putExtra("isOnline", true)
        val a = Robolectric.buildActivity(VideoPlayerActivity::class.java, online).setup().get()
        assertEquals(View.GONE, a.findViewById<View>(R.id.tool_copy).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.tool_repost).visibility)
    }

    @Test
    fun playPauseAndForwardChangeThePlayback() {
        val a = open(false).get()
        val v = video(a)
        v.setDuration(60000)
        v.onPreparedListener.onPrepared(null)
        // The play button toggles: the first click pauses and the second starts again.
        a.findViewById<View>(R.id.media_controller_play).performClick()
        assertEquals(ShadowVideoView.PAUSE, v.currentVideoState)
        a.findViewById<View>(R.id.media_controller_play).performClick()
        assertEquals(ShadowVideoView.START, v.currentVideoState)
        // One forward step moves 10000 ms, from 0 to 10000, shown as 00:10.
        a.findViewById<View>(R.id.fast_img).performClick()
        assertEquals(10000, pos(a))
        assertEquals("00:10", text(a, R.id.media_controller_play_time))
        // Two backward steps go from 10000 to 0 and then stay at 0, so back never goes below the
        // start.
        a.findViewById<View>(R.id.back_img).performClick()
        a.findViewById<View>(R.id.back_img).performClick()
        assertEquals(0, pos(a))
        // Forward stops at the end.
        repeat(7) { a.findViewById<View>(R.id.fastRl).performClick() }
        assertEquals(60000, pos(a))
        // Dragging the seek bar only previews; the release seeks.
        val bar = a.findViewById<MediaControllerBar>(R.id.mp_media_controller_bar)
        val seekBar = a.findViewById<android.widget.SeekBar>(R.id.media_controller_progress)
        bar.onStartTrackingTouch(seekBar)
        bar.onProgressChanged(seekBar, 25, true)
        assertEquals(60000, pos(a))
        bar.onStopTrackingTouch(seekBar)
        // The release seeks to 15000, a quarter of 60000, so the bar counts progress out of 100.
        assertEquals(15000, pos(a))
    }

    @Test
    fun playErrorShowsTheDialogWhoseButtonOffersTheFileToOtherApps() {
        val a = open(false).get()
        // Fires the error listener with a null player; the player must show its dialog and pause
        // without reading that argument.
        video(a).onErrorListener.onError(null, 1, -1004)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(ShadowVideoView.PAUSE, video(a).currentVideoState)
        // The negative button is the one that offers the file to other apps.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Runs the tasks already due, so any work the click posted is done before the started
        // intent is read.
        idle(0)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("video/mp4", view.type)
        // The file is offered as a content address ending in its name, not as a file path, so the
        // receiving app reads it through a provider.
        assertEquals("content", view.data!!.scheme)
        assertTrue(view.data!!.path!!.endsWith("/clip.mp4"))
    }

    @Test
    fun pauseAndRotationKeepThePosition() {
        val c = open(false)
        val a = c.get()
        val v = video(a)
        v.setDuration(60000)
        v.onPreparedListener.onPrepared(null)
        a.findViewById<View>(R.id.fast_img).performClick()
        // Pause and resume must keep the position the forward step set.
        c.pause()
        c.resume()
        assertEquals(10000, pos(a))
        a.findViewById<View>(R.id.media_rotation_switch).performClick()
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.requestedOrientation)
        val land = Configuration(a.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
        // ActivityController recreates the activity on a configuration change unless its manifest
        // entry declares that it handles the change; the same instance afterwards shows the player
        // handles rotation itself and keeps its position.
        c.configurationChange(land)
        assertTrue(a === c.get())
        assertEquals(10000, pos(a))
        val lp = a.findViewById<View>(R.id.tool_bar).layoutParams as android.view.ViewGroup.MarginLayoutParams
        // In landscape the tool bar gets no top margin.
        assertEquals(0, lp.topMargin)
    }

    @Test
    fun exitFromANotificationOpensTheDownloadsList() {
        val a = open(true).get()
        // Back on a player that a notification opened starts the downloads list and finishes the
        // player.
        a.findViewById<View>(R.id.tool_back).performClick()
        val next = shadowOf(a).nextStartedActivity
        assertNotNull(next)
        assertEquals(FilesActivity::class.java.name, next.component!!.className)
        // The list opens at tab index 1.
        assertEquals(1, next.getIntExtra("TAB_INDEX", -1))
        assertTrue(a.isFinishing)
    }
}
