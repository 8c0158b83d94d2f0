/*
 * Runs the download engine end to end under Robolectric against a real HTTP server on a random
 * loopback port, where each test registers handlers that shape the replies: whole bodies, bodies
 * held part way on latches, redirects, error codes, HLS playlists and AES-sealed segments.
 * Downloads start through DownloadStarter and are then paused, resumed, restarted or removed
 * through the DownloadManager singleton, while a Recorder listener collects statuses, reasons and
 * item rows keyed by download id. Waiting polls those maps while idling the Robolectric main
 * looper, so anything posted to it runs. setUp must empty the singleton first, because it outlives
 * each test's application.
 */
package polaris.downloader.download;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.utils.ExecutorHub;
import notification.DownloadUpdateListener;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download engine as the screens start it (DownloadStarter.checkAndStart, as the resolution
 * dialog calls it) and drive it (DownloadManager), against a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest {

    /**
     * Created fresh in every setUp on port 0, so the system picks a free port, and stopped in
     * tearDown.
     */
    private HttpServer server;
    private String base;
    /**
     * Added to the manager in setUp and removed in tearDown, so each test hears only its own
     * downloads.
     */
    private final Recorder recorder = new Recorder();
    private final Application app = RuntimeEnvironment.getApplication();

    /** What the listeners of DownloadManager hear, as the downloads list would. */
    static class Recorder implements DownloadUpdateListener {
        /**
         * Last status per id. Tests remove an id's entry before resuming or restarting, so
         * waitForEnd waits for the next end and does not return the one already seen.
         */
        final Map<Long, Integer> status = new ConcurrentHashMap<>();
        final Map<Long, Integer> reasons = new ConcurrentHashMap<>();
        /**
         * Item rows by id. start() returns the first key, so tests that start a second download
         * clear this map first.
         */
        final Map<Long, DownloadItemInfo> items = new ConcurrentHashMap<>();
        /**
         * Every id reported through onTasksChanged, whatever its flag; the removal tests poll it.
         */
        final ArrayList<Long> removed = new ArrayList<>();
        /**
         * Last list from onItemsUpdated; the restart test sets it to null so it can see when the
         * new engine reports its list.
         */
        ArrayList<DownloadItemInfo> listed;

        /**
         * The reason is stored before the status, so once waitForEnd sees a status, the reason
         * that came with it is already readable.
         */
        public void onStatusChanged(long id, int s, int reason) { reasons.put(id, reason); status.put(id, s); }
        public void onProgressUpdate(long id, long c, long b, long t, long s, long a) { }
        public void onItemsUpdated(ArrayList<DownloadItemInfo> list) { listed = list; }
        public void onTasksChanged(boolean r, long[] ids) { for (long id : ids) removed.add(id); }
        public void onItemReady(boolean isNew, long id, DownloadItemInfo item) { items.put(id, item); }
    }

    @Before
    public void setUp() throws Exception {
        // The engine's singletons outlive one test's application: forget the ids of earlier tests.
        DownloadManager manager = DownloadManager.getInstance();
        // Drops tasks that earlier tests left in the singleton, because they would otherwise still
        // be tracked under the new application.
        manager.taskManager.tasks.clear();
        // downloadItems has no accessor, so reflection clears it; otherwise old rows would stay in
        // the manager across tests.
        Field items = DownloadManager.class.getDeclaredField("downloadItems");
        items.setAccessible(true);
        ((Map<?, ?>) items.get(manager)).clear();
        manager.addListener(recorder);
        // A backlog of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        DownloadManager.getInstance().removeListener(recorder);
        server.stop(0);
    }

    /**
     * Registers a handler that waits delayMs and then sends body whole with 200; the HLS tests use
     * a delay to keep segments in flight for a moment.
     */
    private void serve(String path, byte[] body, long delayMs) {
        server.createContext("/" + path, exchange -> {
            sleep(delayMs);
            reply(exchange, 200, body);
        });
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws java.io.IOException {
        // In com.sun HttpServer a length of -1 means no body, while 0 would mean chunked output of
        // unknown length, so empty replies pass -1.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * Interruptions are swallowed, so an interrupted sleep just returns early.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignore) {
        }
    }

    /**
     * Seeded, so each call returns the same bytes every run, and different seeds give different
     * contents that the comparisons would catch if segments were mixed up.
     */
    private static byte[] bytes(int n, int seed) {
        byte[] data = new byte[n];
        new Random(seed).nextBytes(data);
        return data;
    }

    /** Starts a download the way ResolutionDialog does and returns its id once the row is added. */
    private long start(String path, String name) {
        // Only the URL and the file name vary; the other arguments stay null, 0 or false in every
        // test.
        new DownloadStarter(app, new Request(Uri.parse(base + path), base), base + path, null, null, 0, null, false, name)
                .checkAndStart();
        waitFor(() -> !recorder.items.isEmpty());
        // Takes the first id in items, which is the new download only while the map held nothing
        // before this call.
        return recorder.items.keySet().iterator().next();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polls for at most 30 seconds, idling the main looper on each round so that posted work
        // and callbacks run, with 20 ms sleeps between checks.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
    }

    /** Waits until the engine's task thread (slot 3) has run what was posted to it so far. */
    private static void drainTaskThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The latch is counted down by a task queued behind the earlier ones, so await returns
        // once those have run, given that the slot runs its tasks one after another.
        ExecutorHub.post(3, done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }

    /** Lets the device clock run on, a second at a time, until the server is asked again. */
    private static void waitUntilRetried(int[] requests) {
        waitFor(() -> {
            // Each poll moves the shadow clock a second forward, so a 5-second Retry-After passes
            // after about five polls without real waiting; requests[0] > 1 means a second request
            // reached the server.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            return requests[0] > 1;
        });
    }

    private int waitForEnd(long id) {
        waitFor(() -> {
            Integer s = recorder.status.get(id);
            // The statuses treated as ending a run: the tests expect 8 on success, 16 on failure
            // and 4 when paused.
            return s != null && (s == 8 || s == 16 || s == 4);
        });
        return recorder.status.get(id);
    }

    private byte[] fileOf(long id) throws Exception {
        // Reads the final file at the path the engine gave in the item row.
        return Files.readAllBytes(new File(recorder.items.get(id).mFilePath).toPath());
    }

    private int rowCount(long id) {
        // Opens the engine's own downloads.db directly; flag 0 opens it read-write.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("downloads.db").getPath(), null, 0);
        try (Cursor cursor = db.rawQuery("select _id from downloads where _id=?", new String[]{String.valueOf(id)})) {
            // 0 means the row for this id has been deleted.
            return cursor.getCount();
        } finally {
            db.close();
        }
    }

    @Test
    public void plainFileArrivesWhole() throws Exception {
        byte[] body = bytes(100000, 1);
        serve("v.mp4", body, 0);
        long id = start("v.mp4", "v.mp4");
        assertEquals(8, waitForEnd(id));
        assertArrayEquals(body, fileOf(id));
        // No .downloadpart file may remain beside the finished file.
        assertFalse(new File(recorder.items.get(id).mFilePath + ".downloadpart").exists());
        // The progress reached the row the list shows.
        assertEquals(body.length, recorder.items.get(id).mCurrentBytes);
        assertEquals(body.length, recorder.items.get(id).mTotalBytes);
    }

    /**
     * Serves body whole, or from a Range (noted in range[0]) with 206; starts it, and pauses it
     * from the list while a third of it has come.
     */
    private long startAndPause(String path, byte[] body, String[] range) throws Exception {
        // For example, 300000 bytes give a third of 100000.
        int third = body.length / 3;
        CountDownLatch paused = new CountDownLatch(1);
        server.createContext("/" + path, exchange -> {
            String asked = exchange.getRequestHeaders().getFirst("Range");
            OutputStream out;
            // A request with no Range gets a 200 header for the full length, but only the first
            // third is sent before the handler waits for the pause.
            if (asked == null) {
                exchange.sendResponseHeaders(200, body.length);
                out = exchange.getResponseBody();
                out.write(body, 0, third);
                out.flush();
                try {
                    paused.await(30, TimeUnit.SECONDS);
                    // The rest is written after the pause; if the engine has already closed the
                    // connection, the write fails and the catch swallows it.
                    out.write(body, third, body.length - third);
                } catch (Exception ignore) {
                }
                exchange.close();
                return;
            }
            range[0] = asked;
            // Takes the start offset from a header such as "bytes=100000-": characters 6 up to the
            // dash give 100000.
            int from = Integer.parseInt(asked.substring(6, asked.indexOf('-')));
            // For that example it answers with "bytes 100000-299999/300000" and 206 with the
            // remaining 200000 bytes.
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            exchange.sendResponseHeaders(206, body.length - from);
            out = exchange.getResponseBody();
            out.write(body, from, body.length - from);
            out.close();
        });
        long id = start(path, path);
        File part = new File(recorder.items.get(id).mFilePath + ".downloadpart");
        // Pauses only once a third has reached the part file, so there is something to resume
        // from.
        waitFor(() -> part.length() >= third);
        DownloadManager.getInstance().pauseDownload(id);   // the list's pause
        // The pause must be processed before the server is let go; otherwise the rest of the body
        // could arrive and finish the download.
        drainTaskThread();
        paused.countDown();
        assertEquals(4, waitForEnd(id));
        // The kept part is at least the third and less than the whole, so the download really
        // stopped part way.
        assertTrue(part.length() >= third && part.length() < body.length);
        // Clears the paused status so that the caller's next waitForEnd waits for a new end.
        recorder.status.remove(id);
        return id;
    }

    @Test
    public void pausedDownloadResumesWithRange() throws Exception {
        byte[] body = bytes(300000, 2);
        String[] range = new String[1];
        long id = startAndPause("big.bin", body, range);
        long kept = new File(recorder.items.get(id).mFilePath + ".downloadpart").length();
        DownloadManager.getInstance().resumeDownload(id);  // the list's resume
        assertEquals(8, waitForEnd(id));
        // The resume must ask from exactly the bytes kept; with 100000 kept that is
        // "bytes=100000-".
        assertEquals("bytes=" + kept + "-", range[0]);
        assertArrayEquals(body, fileOf(id));
    }

    @Test
    public void redownloadFetchesAgainFromZero() throws Exception {
        byte[] body = bytes(50000, 11);
        int[] requests = new int[1];
        server.createContext("/d.mp4", exchange -> {
            requests[0]++;
            reply(exchange, 200, body);
        });
        long id = start("d.mp4", "d.mp4");
        assertEquals(8, waitForEnd(id));
        recorder.status.remove(id);
        DownloadManager.getInstance().restartDownload(id);   // the list's redownload
        assertEquals(8, waitForEnd(id));
        // Two requests show that the redownload fetched the body again rather than keeping the
        // finished file.
        assertEquals(2, requests[0]);
        assertArrayEquals(body, fileOf(id));
    }

    @Test
    public void redirectsAreFollowedUpToFive() throws Exception {
        byte[] body = bytes(5000, 12);
        serve("to.mp4", body, 0);
        server.createContext("/via", exchange -> {
            // A relative Location, which the engine must resolve against the server.
            exchange.getResponseHeaders().add("Location", "/to.mp4");
            reply(exchange, 302, new byte[0]);
        });
        server.createContext("/loop", exchange -> {
            // Points at itself, so following redirects never ends; the download must end failed,
            // with reason 1005.
            exchange.getResponseHeaders().add("Location", "/loop");
            reply(exchange, 302, new byte[0]);
        });
        long id = start("via", "via.mp4");
        assertEquals(8, waitForEnd(id));
        assertArrayEquals(body, fileOf(id));
        // Cleared so that start returns the loop download's id and not the earlier one.
        recorder.items.clear();
        long loop = start("loop", "loop.mp4");
        assertEquals(16, waitForEnd(loop));
        assertEquals(1005, (int) recorder.reasons.get(loop));
    }

    @Test
    public void notFoundEndsFailedAndRunsAgainOnResume() throws Exception {
        byte[] body = bytes(5000, 15);
        boolean[] there = new boolean[1];
        // Answers 404 with no body until there[0] is set, then 200 with the body.
        server.createContext("/gone.mp4", exchange -> reply(exchange, there[0] ? 200 : 404, there[0] ? body : new byte[0]));
        long id = start("gone.mp4", "gone.mp4");
        assertEquals(16, waitForEnd(id));
        there[0] = true;
        recorder.status.remove(id);
        DownloadManager.getInstance().resumeDownload(id);  // the list's resume of a failed row
        assertEquals(8, waitForEnd(id));
        assertArrayEquals(body, fileOf(id));
    }

    @Test
    public void unavailableIsRetriedAfterRetryAfter() throws Exception {
        byte[] body = bytes(5000, 16);
        int[] requests = new int[1];
        server.createContext("/busy.mp4", exchange -> {
            if (requests[0]++ == 0) {
                // Only the first request gets 503 with a 5-second Retry-After; later requests get
                // the body.
                exchange.getResponseHeaders().add("Retry-After", "5");
                reply(exchange, 503, new byte[0]);
            } else {
                reply(exchange, 200, body);
            }
        });
        long id = start("busy.mp4", "busy.mp4");
        // The engine must pause rather than fail, reporting reason 11.
        assertEquals(4, waitForEnd(id));
        assertEquals(11, (int) recorder.reasons.get(id));
        recorder.status.remove(id);
        waitUntilRetried(requests);
        assertEquals(8, waitForEnd(id));
        assertArrayEquals(body, fileOf(id));
    }

    @Test
    public void hlsPlaylistJoinsSegments() throws Exception {
        byte[] s0 = bytes(20000, 3);
        byte[] s1 = bytes(30000, 4);
        // Two segments with relative URIs, which resolve against the playlist's URL.
        serve("p.m3u8", ("#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:1,\ns0.ts\n#EXTINF:1,\ns1.ts\n#EXT-X-ENDLIST\n").getBytes(), 0);
        // The 200 ms delay keeps each segment in flight for a moment.
        serve("s0.ts", s0, 200);
        serve("s1.ts", s1, 200);
        long id = start("p.m3u8", "p.mp4");
        assertEquals(8, waitForEnd(id));
        // The output must be the segments joined in playlist order.
        assertArrayEquals(joined(s0, s1), fileOf(id));
    }

    @Test
    public void pausedHlsStaysPausedAndResumes() throws Exception {
        byte[] s0 = bytes(20000, 13);
        byte[] s1 = bytes(200000, 14);
        CountDownLatch reached = new CountDownLatch(1);
        CountDownLatch paused = new CountDownLatch(1);
        int[] s0Requests = new int[1];
        serve("h.m3u8", ("#EXTM3U\n#EXTINF:1,\nh0.ts\n#EXTINF:1,\nh1.ts\n#EXT-X-ENDLIST\n").getBytes(), 0);
        server.createContext("/h0.ts", exchange -> {
            s0Requests[0]++;
            reply(exchange, 200, s0);
        });
        server.createContext("/h1.ts", exchange -> {
            reached.countDown();
            try {
                paused.await(30, TimeUnit.SECONDS);
                reply(exchange, 200, s1);
            } catch (Exception ignore) {
            }
            exchange.close();
        });
        long id = start("h.m3u8", "h.mp4");
        // Reaching h1 means h0 was handled, so the pause lands with one segment done and one held.
        assertTrue(reached.await(30, TimeUnit.SECONDS));
        DownloadManager.getInstance().pauseDownload(id);   // the list's pause
        drainTaskThread();
        paused.countDown();
        assertEquals(4, waitForEnd(id));

        recorder.status.remove(id);
        DownloadManager.getInstance().resumeDownload(id);  // the list's resume
        assertEquals(8, waitForEnd(id));
        // h0 asked for only once: the resume kept the finished segment and fetched only h1.
        assertEquals(1, s0Requests[0]);
        assertArrayEquals(joined(s0, s1), fileOf(id));
    }

    @Test
    public void hlsSegmentIsRetriedAfterServerError() throws Exception {
        byte[] s0 = bytes(20000, 17);
        int[] requests = new int[1];
        serve("x.m3u8", "#EXTM3U\n#EXTINF:1,\nx0.ts\n#EXT-X-ENDLIST\n".getBytes(), 0);
        server.createContext("/x0.ts", exchange -> {
            // The first request gets 500 with no body, and every later one gets the segment.
            boolean first = requests[0]++ == 0;
            reply(exchange, first ? 500 : 200, first ? new byte[0] : s0);
        });
        long id = start("x.m3u8", "x.mp4");
        waitUntilRetried(requests);
        assertEquals(8, waitForEnd(id));
        assertArrayEquals(s0, fileOf(id));
    }

    @Test
    public void aesPlaylistComesOutDecrypted() throws Exception {
        byte[] key = bytes(16, 5);
        byte[] iv = bytes(16, 6);
        byte[] s0 = bytes(20000, 7);
        // 30001 is not a multiple of 16, so removing the padding after decryption is exercised.
        byte[] s1 = bytes(30001, 8);
        StringBuilder hex = new StringBuilder();
        // The IV goes into the playlist as hex after 0x.
        for (byte b : iv) hex.append(String.format("%02x", b));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // doFinal returns the cipher to its state just after init, so both segments are sealed
        // with the same key and IV, matching the single EXT-X-KEY line.
        byte[] e0 = cipher.doFinal(s0);
        byte[] e1 = cipher.doFinal(s1);
        serve("k.bin", key, 0);
        serve("a.m3u8", ("#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-KEY:METHOD=AES-128,URI=\"k.bin\",IV=0x" + hex
                + "\n#EXTINF:1,\ne0.ts\n#EXTINF:1,\ne1.ts\n#EXT-X-ENDLIST\n").getBytes(), 0);
        serve("e0.ts", e0, 200);
        serve("e1.ts", e1, 200);
        long id = start("a.m3u8", "a.mp4");
        assertEquals(8, waitForEnd(id));
        assertArrayEquals(joined(s0, s1), fileOf(id));
    }

    @Test
    public void removeWithFileDeletesRowAndFile() {
        serve("r.mp4", bytes(5000, 9), 0);
        long id = start("r.mp4", "r.mp4");
        assertEquals(8, waitForEnd(id));
        File file = new File(recorder.items.get(id).mFilePath);
        assertTrue(file.exists());
        // true asks for the file on disk to be deleted together with the row.
        DownloadManager.getInstance().removeTasks(new long[]{id}, true);
        waitFor(() -> recorder.removed.contains(id));
        assertFalse(file.exists());
        assertEquals(0, rowCount(id));
    }

    @Test
    public void removeWhileRunningStopsAndDeletesBoth() throws Exception {
        byte[] body = bytes(300000, 18);
        CountDownLatch removed = new CountDownLatch(1);
        server.createContext("/run.bin", exchange -> {
            // Declares the whole length but sends only the first 100000 bytes, then holds until
            // the download is removed.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body, 0, 100000);
            out.flush();
            try {
                removed.await(30, TimeUnit.SECONDS);
                out.write(body, 100000, body.length - 100000);
            } catch (Exception ignore) {
            }
            exchange.close();
        });
        long id = start("run.bin", "run.bin");
        File file = new File(recorder.items.get(id).mFilePath);
        File part = new File(file.getPath() + ".downloadpart");
        waitFor(() -> part.length() >= 100000);
        DownloadManager.getInstance().removeTasks(new long[]{id}, true);
        waitFor(() -> recorder.removed.contains(id));
        // Let go only after the removal was reported, so the remaining write meets a stopped
        // download.
        removed.countDown();
        // Deletion may finish after the report, so this polls until both the part file and the
        // final file are gone.
        waitFor(() -> !part.exists() && !file.exists());
        assertEquals(0, rowCount(id));
    }

    @Test
    public void pausedDownloadIsListedAfterRestartAndResumes() throws Exception {
        byte[] body = bytes(300000, 10);
        String[] range = new String[1];
        long id = startAndPause("s.bin", body, range);
        String path = recorder.items.get(id).mFilePath;
        // A restart: a new engine, started by the application as at every launch.
        Field instance = DownloadManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        recorder.listed = null;
        // The listener is added before onCreate, so it hears the list the new engine reports at
        // startup.
        DownloadManager.getInstance().addListener(recorder);
        app.onCreate();
        waitFor(() -> recorder.listed != null);
        assertEquals(1, recorder.listed.size());
        assertEquals(id, recorder.listed.get(0).mId);
        // The restored row must still be paused, with status 4.
        assertEquals(4, recorder.listed.get(0).mStatus);

        DownloadManager.getInstance().resumeDownload(id);  // the list's resume
        assertEquals(8, waitForEnd(id));
        // The resume after restart must still have used a Range request.
        assertTrue(range[0] != null);
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void unusableFolderAtStartIsToldOnTheMainThread() throws Exception {
        File notAFolder = new File(app.getFilesDir(), "plain-file");
        assertTrue(notAFolder.createNewFile());
        DownloadStarter starter = new DownloadStarter(app, new Request(Uri.parse(base + "u.mp4"), base), base + "u.mp4", null, null, 0, null, false, "u.mp4");
        // Points the storage directory at a plain file, so it cannot serve as a folder.
        starter.storageDir = notAFolder.getPath();
        // The folder goes away after checkAndStart's checks, on its background thread.
        CountDownLatch done = new CountDownLatch(1);
        // Calls startSaveOrDownload directly on a background thread, skipping checkAndStart's
        // checks, as if the folder went away after them.
        utils.BackgroundExecutor.execute(() -> {
            DownloadStarter.startSaveOrDownload(starter);
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Runs the main-thread work the start posted, including the toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("USB storage unavailable", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // No row was added for the failed start.
        assertTrue(recorder.items.isEmpty());
    }

    private static byte[] joined(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    /** The looper of the running HLS task's thread. */
    private static Looper hlsLooper() {
        for (Looper looper : org.robolectric.shadows.ShadowPausedLooper.getAllLoopers()) {
            // Picks the live thread named "download" among all loopers Robolectric knows.
            if (looper.getThread().getName().equals("download") && looper.getThread().isAlive()) {
                return looper;
            }
        }
        throw new AssertionError("no HLS task running");
    }

    @Test
    public void hlsSegmentsEndingTogetherJoinOnceAndAgainOnRedownload() throws Exception {
        // The boost setting lets the segments download side by side.
        app.getSharedPreferences("settings", 0).edit().putBoolean("boost", true).commit();
        byte[] s0 = bytes(20000, 19);
        byte[] s1 = bytes(30000, 20);
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch go = new CountDownLatch(1);
        serve("t.m3u8", "#EXTM3U\n#EXTINF:1,\nt0.ts\n#EXTINF:1,\nt1.ts\n#EXT-X-ENDLIST\n".getBytes(), 0);
        for (int i = 0; i < 2; i++) {
            byte[] body = i == 0 ? s0 : s1;
            // The first segment asked for is held (and the other behind it) until the test lets go.
            server.createContext("/t" + i + ".ts", exchange -> {
                asked.countDown();
                try {
                    go.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException ignore) {
                }
                reply(exchange, 200, body);
            });
        }
        int[] done = new int[1];
        Recorder counter = new Recorder() {
            // Counts only status 8 reports; the other callbacks keep Recorder's versions, which
            // fill maps nobody reads.
            public void onStatusChanged(long id, int s, int reason) { if (s == 8) done[0]++; }
        };
        DownloadManager.getInstance().addListener(counter);
        long id = start("t.m3u8", "t.mp4");
        assertTrue(asked.await(30, TimeUnit.SECONDS));
        // Both segments end while the task's thread is held, so their two reports wait together.
        Looper task = hlsLooper();
        // Pausing the task's looper makes the segments' completion reports queue up instead of
        // running one by one.
        shadowOf(task).pause();
        go.countDown();
        // Waits until both segment files are full size, so both reports are waiting when the
        // looper runs again.
        waitFor(() -> HlsDownloadTask.getBackupFile(base + "t0.ts").length() == s0.length
                && HlsDownloadTask.getBackupFile(base + "t1.ts").length() == s1.length);
        sleep(200);
        shadowOf(task).unPause();
        assertEquals(8, waitForEnd(id));
        assertArrayEquals(joined(s0, s1), fileOf(id));
        sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager.getInstance().removeListener(counter);
        // Exactly one success report, so the segments were joined once although both finished
        // together.
        assertEquals(1, done[0]);
        // No descriptor stays open on the segment files (.bak, renamed .part, then deleted).
        File[] fds = new File("/proc/self/fd").listFiles();
        for (File fd : fds == null ? new File[0] : fds) {
            try {
                String target = Files.readSymbolicLink(fd.toPath()).toString();
                // NoSuchFileException means the descriptor closed between listing and reading, and
                // that is ignored.
                assertFalse(target, target.startsWith(app.getCacheDir().getPath()) && target.matches(".*\\.(bak|part).*"));
            } catch (java.nio.file.NoSuchFileException ignore) {
            }
        }

        recorder.status.remove(id);
        // The redownload writes to the same file, so the joined result must come out whole again.
        DownloadManager.getInstance().restartDownload(id);   // the list's redownload, to the same file
        assertEquals(8, waitForEnd(id));
        assertArrayEquals(joined(s0, s1), fileOf(id));
    }

    @Test
    public void hlsSegmentsMovedOrCutOffArriveWhole() throws Exception {
        byte[] s0 = bytes(20000, 21);
        byte[] s1 = bytes(30000, 22);
        int[] requests = new int[1];
        serve("m.m3u8", "#EXTM3U\n#EXTINF:1,\nm0.ts\n#EXTINF:1,\nm1.ts\n#EXT-X-ENDLIST\n".getBytes(), 0);
        server.createContext("/m0.ts", exchange -> {
            // A permanent redirect for the first segment, which must be followed to moved.ts.
            exchange.getResponseHeaders().add("Location", "/moved.ts");
            reply(exchange, 301, new byte[0]);
        });
        serve("moved.ts", s0, 0);
        server.createContext("/m1.ts", exchange -> {
            // The first answer breaks off halfway through its body.
            exchange.sendResponseHeaders(200, s1.length);
            // The first reply declares the full length but sends half and closes, so the segment
            // is cut off; later replies send all of it.
            exchange.getResponseBody().write(s1, 0, requests[0]++ == 0 ? s1.length / 2 : s1.length);
            exchange.close();
        });
        long id = start("m.m3u8", "m.mp4");
        // Waits until m1 has been asked for a second time.
        waitUntilRetried(requests);
        assertEquals(8, waitForEnd(id));
        assertArrayEquals(joined(s0, s1), fileOf(id));
    }

    @Test
    public void unsupportedHlsPlaylistFailsAlsoFromItsKeptCopy() {
        // The playlist uses SAMPLE-AES, and the download is expected to fail.
        serve("u.m3u8", "#EXTM3U\n#EXT-X-KEY:METHOD=SAMPLE-AES,URI=\"u.key\"\n#EXTINF:1,\nu0.ts\n#EXT-X-ENDLIST\n".getBytes(), 0);
        long id = start("u.m3u8", "u.mp4");
        assertEquals(16, waitForEnd(id));
        recorder.status.remove(id);
        // Resuming the failed row must fail again instead of finishing.
        DownloadManager.getInstance().resumeDownload(id);  // the list's resume of a failed row
        assertEquals(16, waitForEnd(id));
    }

    @Test
    public void aesSegmentsTakeTheirSequenceAsIvAndAKeyFittingNoCipherFails() throws Exception {
        byte[] key = bytes(16, 23);
        byte[] s0 = bytes(20000, 24);
        byte[] s1 = bytes(30001, 25);
        byte[][] sealed = new byte[2][];
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        for (int i = 0; i < 2; i++) {
            // Builds a 16-byte IV with 7 + i in its last four bytes, big-endian; media sequence 7
            // gives segment 0 IV 7 and segment 1 IV 8, since the playlist states no IV.
            byte[] iv = java.nio.ByteBuffer.allocate(16).putInt(12, 7 + i).array();
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            sealed[i] = cipher.doFinal(i == 0 ? s0 : s1);
        }
        serve("q.key", key, 0);
        serve("q.m3u8", ("#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:7\n#EXT-X-KEY:METHOD=AES-128,URI=\"q.key\""
                + "\n#EXTINF:1,\nq0.ts\n#EXTINF:1,\nq1.ts\n#EXT-X-ENDLIST\n").getBytes(), 0);
        serve("q0.ts", sealed[0], 0);
        serve("q1.ts", sealed[1], 0);
        long id = start("q.m3u8", "q.mp4");
        assertEquals(8, waitForEnd(id));
        assertArrayEquals(joined(s0, s1), fileOf(id));

        // An 8-byte key fits no AES cipher: the download fails instead of keeping the data sealed.
        serve("b.key", Arrays.copyOf(key, 8), 0);
        // Reuses the q0.ts handler already registered; only the key differs.
        serve("b.m3u8", "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"b.key\"\n#EXTINF:1,\nq0.ts\n#EXT-X-ENDLIST\n".getBytes(), 0);
        recorder.items.clear();
        long bad = start("b.m3u8", "b.mp4");
        assertEquals(16, waitForEnd(bad));
    }
}
