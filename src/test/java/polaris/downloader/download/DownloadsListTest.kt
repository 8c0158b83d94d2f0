/*
 * Drives the downloads tab of the files screen under Robolectric and checks row order, status
 * text, the row menu (rename, delete, copy, share), pause and resume, and the tips banner. Each
 * test stores rows straight into the engine's store with seed, which also writes a real file of
 * the given length into dir. It then opens FilesActivity and waits with waitUntil until the
 * adapter count and the laid-out children both match. The resume tests use an embedded HttpServer
 * on a free local port that streams slowly and records each Range header in ranges, so a test can
 * tell whether a request was made and from which offset. Only the tests that need the server start
 * it, and it is stopped after every test.
 */
package polaris.downloader.download

import android.content.ClipboardManager
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import app.download.db.DownloadStore
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import polaris.downloader.BrowserApp
import polaris.downloader.MainActivity
import polaris.downloader.browser.activity.FilesActivity
import polaris.downloader.videoplayer.VideoPlayerActivity
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R

@RunWith(RobolectricTestRunner::class)
class DownloadsListTest {
    // Robolectric keeps the public Download folder outside its external storage root, where the
    // FileProvider looks; on a device it lies inside. The download folder is set to that place.
    private val dir = File(Environment.getExternalStorageDirectory(), "Download").apply {
        // The folder may not exist in a fresh test storage, and seed writes its files here.
        mkdirs()
        // Property initialisers run for every test instance, so each test sets the download folder
        // again before any row is seeded or the list is opened.
        BrowserApp.instance!!.settings!!.setDownloadDirectory(path)
    }

    /** The Range header of each request the slow server got ("" for none). */
    private val ranges = LinkedBlockingQueue<String>()
    /**
     * Port 0 lets the system pick a free port, which the tests read back through
     * server.address.port; a backlog of 0 takes the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            ranges.add(exchange.requestHeaders.getFirst("Range") ?: "")
            // The declared length of 100000 is exactly what the loop sends, 200 writes of 500
            // bytes; with a 50 ms sleep after each write, the body takes about 10 seconds, so a
            // test can see the download running and pause it before it ends.
            exchange.sendResponseHeaders(200, 100000)
            // A pause drops the connection and makes the next write throw, which ends the loop
            // while the exchange is still closed below.
            try {
                repeat(200) { exchange.responseBody.write(ByteArray(500)); exchange.responseBody.flush(); Thread.sleep(50) }
            } catch (e: Exception) {
            }
            exchange.close()
        }
    }

    /**
     * A delay of 0 stops the server without waiting for a handler that is still streaming.
     */
    @After
    fun stopServer() = server.stop(0)

    /** Stores a download row through the engine's store, its file written with [bytes] bytes. */
    private fun seed(name: String, rawStatus: Int, bytes: Int, total: Long, url: String = "http://127.0.0.1/$name", extra: ContentValues.() -> Unit = {}): Long {
        // The file length matches current_bytes, so the file on disk and the stored progress
        // agree; for example, seed("old.mp4", 194, 100, 1000) stores a download with 100 of its
        // 1000 bytes done.
        val file = File(dir, name)
        file.writeBytes(ByteArray(bytes))
        val values = ContentValues()
        values.put("uri", url)
        values.put("file", file.path)
        values.put("status", rawStatus)
        values.put("current_bytes", bytes.toLong())
        values.put("total_bytes", total)
        // The extra block runs last, so it can add columns such as website or override any value
        // set above.
        values.extra()
        // The insert is asynchronous, and its callback hands the new row id over through this
        // queue.
        val id = LinkedBlockingQueue<Long>()
        DownloadStore.getInstance().insertDownloadAsync(values) { id.add(it) }
        // poll waits up to 5 seconds and returns null on a timeout, so the !! then fails the test.
        return id.poll(5, TimeUnit.SECONDS)!!
    }

    private fun waitUntil(what: String, millis: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            // Advancing the paused main looper by 20 ms lets posted UI work and its delayed
            // messages run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            // The real-time sleep gives the store and download threads time to progress between
            // checks.
            Thread.sleep(20)
        }
        // The failure names the condition, and it comes only after millis have passed (10 s by
        // default).
        throw AssertionError("timed out waiting for $what")
    }

    private fun openList(rows: Int): RecyclerView {
        // Every downloads test opens the files screen with TAB_INDEX 1, the tab whose fragment
        // getDownloadingFragment returns.
        val activity = Robolectric.buildActivity(FilesActivity::class.java,
            Intent().putExtra("TAB_INDEX", 1)).setup().get()
        val list = activity.getDownloadingFragment()!!.mFilesList
        // Checking childCount as well as itemCount ensures every row is bound and laid out, so
        // findViewHolderForAdapterPosition returns a holder for each one.
        waitUntil("$rows rows") { list.adapter!!.itemCount == rows && list.childCount == rows }
        return list
    }

    /**
     * Reads the text of one view in a laid-out row; a row that has not been laid out makes the !!
     * fail.
     */
    private fun text(list: RecyclerView, row: Int, id: Int): String =
        list.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<TextView>(id).text.toString()

    @Test
    fun listShowsStoredDownloadsNewestFirstWithTheirStatus() {
        // old.mp4 is stored first, so new.mp4 is the newer row and is expected on top even though
        // it is the failed one.
        seed("old.mp4", 194, 100, 1000)
        seed("new.mp4", 490, 0, -1)
        val list = openList(2)
        assertEquals("new.mp4", text(list, 0, R.id.name))
        assertEquals("Download failed", text(list, 0, R.id.status))
        assertEquals("old.mp4", text(list, 1, R.id.name))
        assertEquals("Paused", text(list, 1, R.id.status))
    }

    @Test
    fun emptyListShowsTheEmptyState() {
        val fragment = Robolectric.buildActivity(FilesActivity::class.java,
            Intent().putExtra("TAB_INDEX", 1)).setup().get().getDownloadingFragment()!!
        val desc = fragment.mEmptyLayout.findViewById<TextView>(R.id.empty_desc)
        waitUntil("empty state") { desc.visibility == View.VISIBLE }
        assertEquals("No downloads yet", desc.text.toString())
        assertEquals(View.GONE, fragment.mEmptyLayout.findViewById<View>(R.id.loading_bar).visibility)
    }

    @Test
    fun finishedRowShowsItsSizeAndOpensThePlayerOnATap() {
        // Equal current and total sizes of 10 bytes make a finished row, whose size the list
        // prints as "10 B".
        seed("clip.mp4", 200, 10, 10)
        val list = openList(1)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.downloaded_state).visibility)
        assertEquals("10 B", text(list, 0, R.id.total_size))
        row.performClick()
        // nextStartedActivity takes the next intent from the shadow application's queue of started
        // activities.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, started.component!!.className)
        assertEquals(File(dir, "clip.mp4").path, (started.getSerializableExtra("extra_file") as DownloadItemInfo).mFilePath)
    }

    /** Opens the row's "more" menu and picks the item [id], as a tap in the popup does. */
    private fun pickMenu(list: RecyclerView, row: Int, id: Int) {
        // The popup appears only after the main looper runs the click's work, hence the idle that
        // follows.
        list.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(R.id.more).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
        // The item is found by its id rather than a fixed index, so reordering the menu does not
        // break the helper; first throws if the menu lacks that id.
        val position = (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as MenuItem).itemId == id }
        // A null view is passed because the popup's item listener needs only the position.
        menu.performItemClick(null, position, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun confirm(): AlertDialog {
        // Always acts on the most recent dialog, so it must be called right after the action that
        // opens the dialog.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs the work the positive button posts, and the dialog is returned for any
        // further checks.
        shadowOf(Looper.getMainLooper()).idle()
        return dialog
    }

    @Test
    fun renameChangesTheFileName() {
        seed("before.mp4", 200, 10, 10)
        val list = openList(1)
        pickMenu(list, 0, R.id.rename)
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<EditText>(R.id.dialog_edit_text)!!.setText("after.mp4")
        confirm()
        // The rename reloads the list asynchronously, so both the row count and the new name are
        // polled for.
        waitUntil("renamed row") { list.childCount == 1 && text(list, 0, R.id.name) == "after.mp4" }
        assertFalse(File(dir, "before.mp4").exists())
        assertTrue(File(dir, "after.mp4").exists())
        // The store is written asynchronously as well, so its path is polled until it matches the
        // new file.
        waitUntil("stored path") { stored().mFilePath == File(dir, "after.mp4").path }
    }

    @Test
    fun renameToATakenNameKeepsBothFiles() {
        seed("mine.mp4", 200, 10, 10)
        val taken = File(dir, "taken.mp4").apply { writeBytes(ByteArray(3)) }
        val list = openList(1)
        pickMenu(list, 0, R.id.rename)
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<EditText>(R.id.dialog_edit_text)!!.setText("taken.mp4")
        // Unlike a successful rename, nothing is awaited here; the checks below run right after
        // the confirm.
        confirm()
        // The other file keeps its 3 bytes, so it was not overwritten by the renamed download.
        assertEquals(3, taken.length())
        assertTrue(File(dir, "mine.mp4").exists())
        assertEquals("mine.mp4", text(list, 0, R.id.name))
        assertEquals(File(dir, "mine.mp4").path, stored().mFilePath)
    }

    @Test
    fun deleteRemovesTheFileOnlyWithItsBoxTicked() {
        seed("kept.mp4", 200, 10, 10)
        seed("gone.mp4", 200, 10, 10)
        val list = openList(2)
        // Names are read back from the rows instead of assumed, so the test does not rely on which
        // seeded row comes first.
        val kept = text(list, 0, R.id.name)
        pickMenu(list, 0, R.id.delete_file)
        // The first delete is confirmed without ticking the box, so only the row should go and its
        // file should stay.
        confirm()
        waitUntil("first row removed") { list.adapter!!.itemCount == 1 }
        val gone = text(list, 0, R.id.name)
        pickMenu(list, 0, R.id.delete_file)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The tick box is shown as the dialog's list, and clicking its first item ticks it before
        // the second confirm.
        assertTrue(dialog.listView.isShown)
        dialog.listView.performItemClick(dialog.listView.getChildAt(0), 0, 0)
        confirm()
        waitUntil("second row removed") { list.adapter!!.itemCount == 0 }
        // Only the file whose delete had the box ticked is gone from disk.
        assertEquals(listOf(true, false), listOf(kept, gone).map { File(dir, it).exists() })
    }

    @Test
    fun removalThatAlsoNamesAnUnlistedIdStillDropsTheListedRow() {
        val id = seed("a.mp4", 200, 10, 10)
        val list = openList(1)
        // The id that is not in the list comes first, and the listed row must still leave the
        // adapter.
        DownloadManager.getInstance().removeTasks(longArrayOf(id + 1000, id), false)
        waitUntil("row removed") { list.adapter!!.itemCount == 0 }
    }

    /** Stores a paused download of the slow server's file (100 bytes of [total] done) and shows the list. */
    private fun pausedSlowDownload(total: Long = 100000): Pair<Long, () -> ImageView> {
        // Only now does the server begin handling requests; the port was already bound when it was
        // created.
        server.start()
        // The row starts paused with 100 bytes done and points at the local slow server.
        val id = seed("slow.mp4", 194, 100, total, "http://127.0.0.1:${server.address.port}/slow.mp4")
        val list = openList(1)
        // The icon is returned as a lambda because rows are rebound when their status changes, so
        // each call looks the current view up again.
        return Pair(id) { list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ImageView>(R.id.status_icon) }
    }

    @Test
    fun statusIconResumesAndPauses() {
        val (id, icon) = pausedSlowDownload()
        icon().performClick()
        // The click must reach the server within 10 seconds; poll returns the recorded Range
        // header, or null on a timeout.
        assertNotNull(ranges.poll(10, TimeUnit.SECONDS))
        // The engine's in-memory item is polled until its status reaches 2.
        waitUntil("running download") { DownloadManager.getInstance().findDownloadItem(id)!!.mStatus == 2 }
        // While the download runs, the icon is expected to show the pause drawable.
        assertEquals(R.drawable.ic_pause_black_24dp, shadowOf(icon().drawable).createdFromResId)
        icon().performClick()
        // After the second click, the stored row is read back until its status reaches 4 and the
        // icon shows the download drawable again.
        waitUntil("paused download") { stored().mStatus == 4 }
        assertEquals(R.drawable.ic_file_download_blue_24dp, shadowOf(icon().drawable).createdFromResId)
    }

    @Test
    fun openListFollowsARunningDownloadUntilItEnds() {
        server.start()
        seed("slow.mp4", 194, 100, 100000, "http://127.0.0.1:${server.address.port}/slow.mp4")
        val fragment = Robolectric.buildActivity(FilesActivity::class.java,
            Intent().putExtra("TAB_INDEX", 1)).setup().get().getDownloadingFragment()!!
        val list = fragment.mFilesList
        // Only childCount is awaited here, and the empty layout must already be hidden once the
        // row is shown.
        waitUntil("1 row") { list.childCount == 1 }
        assertEquals(View.GONE, fragment.mEmptyLayout.visibility)
        val row = { list.findViewHolderForAdapterPosition(0)!!.itemView }
        row().findViewById<View>(R.id.status_icon).performClick()
        // secondaryProgress above 0 shows that the open list follows progress while bytes arrive.
        waitUntil("progress") { row().findViewById<ProgressBar>(R.id.progress).secondaryProgress > 0 }
        assertEquals(View.GONE, row().findViewById<View>(R.id.downloaded_state).visibility)
        // The server takes about 10 seconds to send the whole body, so this wait allows 30
        // seconds.
        waitUntil("finished row", 30000) { row().findViewById<View>(R.id.downloaded_state).visibility == View.VISIBLE }
        assertEquals(View.GONE, fragment.mEmptyLayout.visibility)
    }

    @Test
    fun pausedDownloadThatCannotResumeRestartsFromZeroOnlyAfterAsking() {
        val (_, icon) = pausedSlowDownload(total = -1)
        icon().performClick()
        // With no known total, the click must not send any request within 500 ms, because a
        // confirmation dialog has to be answered first.
        assertNull(ranges.poll(500, TimeUnit.MILLISECONDS))
        confirm()
        // After the confirm, the request carries no Range header, so it starts again from byte
        // zero.
        assertEquals("", ranges.poll(10, TimeUnit.SECONDS))
    }

    @Test
    fun copyPutsTheWebsiteOnTheClipboard() {
        // The website column is added through the extra block, and the copy action is expected to
        // take that value.
        seed("page.mp4", 200, 10, 10) { put("website", "https://m.facebook.com/watch/1") }
        pickMenu(openList(1), 0, R.id.copy)
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)
        assertEquals("https://m.facebook.com/watch/1", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun shareSendsTheFileThroughTheFileProvider() {
        // FileProvider keeps its roots in a static cache, made in an earlier test's storage folder.
        (ReflectionHelpers.getStaticField<Any>(FileProvider::class.java, "sCache") as HashMap<*, *>).clear()
        seed("shared.mp4", 200, 10, 10)
        pickMenu(openList(1), 0, R.id.share)
        val sent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("video/mp4", sent.type)
        // A content scheme shows that the file was handed out through the FileProvider rather than
        // as a file path.
        assertEquals("content", sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.scheme)
    }

    @Test
    fun tipsBannerOpensTheGuideAndStaysClosed() {
        val controller = Robolectric.buildActivity(FilesActivity::class.java, Intent().putExtra("TAB_INDEX", 1)).setup()
        val tips = controller.get().getDownloadingFragment()!!.tips
        // A tap on the banner starts MainActivity with the guide flag set.
        tips.performClick()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("guide", false))
        // The pause and resume show the banner stays hidden after it has been used once.
        controller.pause().resume()
        assertEquals(View.GONE, tips.visibility)
    }

    /** The first stored download, read back from the engine's store. */
    private fun stored(): DownloadItemInfo {
        // queryAllAsync delivers the whole list, and it[0] throws if the store is empty; a timeout
        // leaves null, so the !! fails the test.
        val item = LinkedBlockingQueue<DownloadItemInfo>()
        DownloadStore.getInstance().queryAllAsync { item.add(it[0]) }
        return item.poll(5, TimeUnit.SECONDS)!!
    }
}
