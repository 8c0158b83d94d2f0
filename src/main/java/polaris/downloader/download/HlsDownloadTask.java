/*
 * Downloads an HLS playlist and its segments into one file, driving every step from the Looper
 * thread that run creates. Message 1 fetches the playlist, or reuses its cached .part copy.
 * parsePlaylist turns it into an optional key segment followed by media segments. Each segment is
 * fetched by a SegmentWorker on its own thread into a cache .bak file, which is renamed to .part
 * on success. Workers report through message 3, where onSegmentFinished schedules retries, starts
 * waiting segments and, once all are on disk, has mergeSegments decrypt and append them. Worker
 * threads share the progress counters in PlaylistState under its monitor.
 */
package polaris.downloader.download;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.utils.FileUtils;
import helpers.UrlHasher;
import listeners.CompletionListener;
import listeners.ProgressListener;
import polaris.downloader.BrowserApp;
import polaris.downloader.utils.AppUtils;
import app.download.db.DownloadStore;

public class HlsDownloadTask implements DownloadTask {

    /**
     * Matches one KEY=value pair of an attribute list, where the value is either quoted (commas
     * allowed inside) or runs up to the next comma. Example: METHOD=AES-128,URI="k.key" yields
     * METHOD with AES-128 and URI with "k.key"; parseAttributeList strips the quotes.
     */
    public static final Pattern ATTRIBUTE_PATTERN = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]+\"|[^\",]+)(?:,|$)");

    private final Context context;

    private final DownloadInfo downloadInfo;

    /**
     * Created in run on the task thread and set back to null when its loop ends; isRunning depends
     * on this. Worker threads post their results to it.
     */
    private Handler handler;

    /**
     * Changed under the task's monitor while a worker's run executes; onSegmentFinished reads it
     * to pick the retry delay.
     */
    private int activeWorkers = 0;

    private int openConnections = 0;

    private final DownloadPreferences preferences;

    private final NetworkMonitor networkMonitor;

    private final ProgressListener progressListener;

    /**
     * Built by prepareDownload on the handler thread. Its monitor also guards the progress
     * counters that worker threads update.
     */
    private PlaylistState playlistState;

    /**
     * workers and workerFutures are parallel lists: entry i of each belongs to the same worker.
     * startSegment appends to both and onSegmentFinished removes the same index from both, all on
     * the handler thread.
     */
    private ArrayList<SegmentWorker> workers = new ArrayList<>();

    private ArrayList<Future<?>> workerFutures = new ArrayList<>();

    private final DownloadStore store;
    private long startTime;
    /**
     * Set by the first finishDownload call so that later calls return at once.
     */
    private boolean finished;

    /**
     * One file to fetch: type 0 is media, 1 is the key, 2 is the playlist. state is 0 when new, 1
     * while a worker runs it, 2 while it waits for a free worker, and 3 once its .part file
     * exists.
     */
    static class Segment {
        public String uri;

        public int type;

        public int state;

        /**
         * Stays -1 unless parsePlaylist finds the segment's .part file already on disk and records
         * its size.
         */
        public long length;

        /**
         * Bytes written by workers for this segment during this run, summed over every attempt.
         */
        public long downloadedBytes;

        public Segment(int index, String uri, int type) {
            this.uri = uri;
            this.type = type;
            this.state = 0;
            this.length = -1;
            this.downloadedBytes = 0;
        }
    }

    /**
     * Per-run state of one playlist download: the progress counters, the speed estimate and the
     * key details read from the playlist.
     */
    static class PlaylistState {
        List<String> urls = new ArrayList<>();
        List<Segment> segments = new ArrayList<>();
        public String mimeType;
        public String uri;
        public String filePath;
        public String fileName;
        public long contentLength = -1;
        public long currentBytes = 0;
        public long boostBytes = 0;
        public long lastNotifiedBytes = 0;
        public long lastNotifiedTime = 0;
        public long lastSavedBytes = 0;
        public long lastSavedTime = 0;
        public long speed;
        public long lastSampleTime;
        public long lastSampleBytes;
        String iv = null;
        String method = null;
        String keyUri = null;
        int mediaSequence = 0;
        public int maxConcurrent = 3;

        /**
         * Progress resumes from the counts stored in downloadInfo. maxConcurrent is 3 with boost
         * enabled and 1 otherwise; it caps how many segments parsePlaylist starts at once.
         */
        public PlaylistState(DownloadInfo downloadInfo) {
            this.mimeType = FileUtils.normalizeMimeType(downloadInfo.mediaType);
            this.uri = downloadInfo.url;
            this.filePath = downloadInfo.filePath;
            this.fileName = downloadInfo.fileName;
            this.contentLength = downloadInfo.totalBytes;
            this.currentBytes = downloadInfo.currentBytes;
            this.boostBytes = downloadInfo.boostBytes;
            this.maxConcurrent = AppUtils.getSettings().isBoostEnabled() ? 3 : 1;
        }
    }

    /**
     * Called by worker threads for every chunk they write, and by syncProgress on the handler
     * thread. Each of the three steps (count, speed sample and notification, save) takes the
     * playlistState lock on its own.
     */
    private void updateProgress(long increment) {
        synchronized (playlistState) {
            playlistState.currentBytes += increment;
            // With maxConcurrent above 1, boostBytes also grows by a random 20 to 40 percent of
            // the increment. Example: 4096 bytes with a draw of 10 gives 4096 * 30 / 100 = 1228.
            playlistState.boostBytes += (playlistState.maxConcurrent == 1 ? 0 : (long)(increment * (new Random().nextInt(21) + 20) / 100));
        }

        long now = SystemClock.elapsedRealtime();
        // lastSampleTime starts at 0, so the first call normally takes a sample straight away.
        long sampleDelta = now - playlistState.lastSampleTime;

        synchronized (playlistState) {
            if (sampleDelta > 500) {
                // Speed is in bytes per second: bytes since the last sample times 1000, divided by
                // the elapsed milliseconds. Example: 3000 bytes over 600 ms gives 5000.
                long currentSpeed = ((playlistState.currentBytes - playlistState.lastSampleBytes) * 1000) / sampleDelta;
                if (playlistState.speed == 0) {
                    playlistState.speed = currentSpeed;
                } else {
                    // Smooths the estimate by giving the old value three parts and the new sample
                    // one. Example: old 1000, sample 2000 gives (3000 + 2000) / 4 = 1250.
                    playlistState.speed = ((playlistState.speed * 3) + currentSpeed) / 4;
                }

                playlistState.lastSampleTime = now;
                playlistState.lastSampleBytes = playlistState.currentBytes;
            }

            // The listener hears about progress only after more than 4096 new bytes and more than
            // 500 ms since the last report, which keeps per-chunk calls cheap.
            if (playlistState.currentBytes - playlistState.lastNotifiedBytes > 4096
                    && now - playlistState.lastNotifiedTime > 500) {
                progressListener.onProgressUpdate(downloadInfo.id, playlistState.currentBytes, playlistState.boostBytes, playlistState.contentLength,
                        0, playlistState.speed);
                playlistState.lastNotifiedBytes = playlistState.currentBytes;
                playlistState.lastNotifiedTime = now;
            }
        }

        now = SystemClock.elapsedRealtime();
        synchronized (playlistState) {
            // The store is written at most every 2 seconds and only after at least 1024 new bytes,
            // so a resumed download restarts near the last saved counts.
            if (playlistState.currentBytes - playlistState.lastSavedBytes >= 1024
                    && now - playlistState.lastSavedTime >= 2000) {
                ContentValues values = new ContentValues();
                values.put("current_bytes", playlistState.currentBytes);
                values.put("boost_bytes", playlistState.boostBytes);
                store.updateDownloadAsync(downloadInfo.id, values, null);
                playlistState.lastSavedBytes = playlistState.currentBytes;
                playlistState.lastSavedTime = now;
            }
        }
    }

    /**
     * Only stores its collaborators and takes the store singleton; no work starts until run is
     * called.
     */
    public HlsDownloadTask(Context context, NetworkMonitor networkMonitor, DownloadInfo downloadInfo,
                           DownloadPreferences preferences, ProgressListener progressListener, CompletionListener completionListener) {
        this.context = context;
        this.networkMonitor = networkMonitor;
        this.downloadInfo = downloadInfo;
        this.preferences = preferences;
        this.progressListener = progressListener;
        this.store = DownloadStore.getInstance();
    }

    public static String resolveUrl(String baseUrl, String relativeUrl) {
        if (relativeUrl != null && relativeUrl.matches("\\S+://.*")) {
            return relativeUrl;
        }

        try {
            return new URL(new URL(baseUrl), relativeUrl).toString();
        } catch (MalformedURLException e) {
            return relativeUrl;
        }
    }

    /**
     * Fetches one segment into its .bak file on its own thread, records the outcome in result, and
     * posts itself to the handler as message 3 whatever happens.
     */
    class SegmentWorker implements Runnable {
        /**
         * Starts null and is set from segment.uri on the first attempt; redirects then replace it.
         */
        public URL url = null;

        /**
         * Set once this attempt has read body bytes; run uses it to reset the retry count.
         */
        public boolean wroteData = false;

        /**
         * Milliseconds from Retry-After, filled in by parseRetryAfter; onSegmentFinished clamps it
         * into the retry delay.
         */
        public int retryDelay = 0;

        public int retryCount = 0;

        public int networkType = 0;

        /**
         * Ends as 200 on success, the status of a StopRequestException, 195 to ask for a retry,
         * 196 or 197 to wait for a network, 490 on cancellation, or 491 for anything else.
         */
        public int result = 491;

        Segment segment = null;

        RandomAccessFile output = null;

        public SegmentWorker(Segment segment) {
            this.segment = segment;
        }

        @Override
        public void run() {
            synchronized (HlsDownloadTask.this) {
                activeWorkers++;
            }
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            result = 491;
            segment.state = 1;
            try {
                // The network type at the start is kept so that a failure can tell whether the
                // device has since switched networks.
                NetworkInfo networkInfo = networkMonitor.getActiveNetworkInfo();
                if (networkInfo != null) {
                    networkType = networkInfo.getType();
                }

                // The file is opened before connecting, so a file error ends the worker with 492
                // before any request is sent.
                openOutputFile();
                connectWithRedirects();
                result = 200;
            } catch (StopRequestException e) {
                result = e.getFinalStatus();

                // Only 495, 500 and 503 can turn into a retry; every other status is passed
                // through unchanged.
                if (result == 495
                        || result == 500
                        || result == 503) {
                    // An attempt that wrote data restarts the count at 1; attempts that wrote
                    // nothing add one each. Starting from 0, the fifth failure in a row without
                    // data reaches 5 and keeps its original status, which ends the download.
                    if (wroteData) {
                        retryCount = 1;
                        wroteData = false;
                    } else {
                        retryCount += 1;
                    }

                    if (retryCount < 5) {
                        NetworkInfo networkInfo = networkMonitor.getActiveNetworkInfo();
                        if (networkInfo != null && networkInfo.isConnected()) {
                            // Same network as at the start: retry (195). Switched to mobile: retry
                            // only if bit 1 of allowedNetworkTypes is set, otherwise 197. Any
                            // other network: retry. No connected network: 196.
                            if (networkInfo.getType() == networkType) {
                                result = 195;
                            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                                if ((downloadInfo.allowedNetworkTypes & 1) != 0) {
                                    result = 195;
                                } else {
                                    result = 197;
                                }
                            } else {
                                result = 195;
                            }
                        } else {
                            result = 196;
                        }
                    }
                }
            } catch (CancellationException e) {
                result = 490;
            } catch (Throwable e) {
                e.printStackTrace();
                result = 491;
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                    }
                }
                // Successful segments count as one network operation in TrafficStats.
                if (result == 200) {
                    TrafficStats.incrementOperationCount(1);
                } else if (result != 495) {
                    synchronized (playlistState) {
                        if (openConnections > 0) {
                        }
                    }
                }

                TrafficStats.clearThreadStatsTag();
                // Decremented before the message is posted, so onSegmentFinished sees a count that
                // excludes this worker.
                synchronized (HlsDownloadTask.this) {
                    activeWorkers--;
                }

                // Report back to the handler thread that this segment is done
                handler.obtainMessage(3, this).sendToTarget();
            }
        }

        static final int HTTP_REQUESTED_RANGE_NOT_SATISFIABLE = 416;

        /**
         * Each pass checks for a pause, opens a fresh connection and disconnects it afterwards,
         * even on success. redirects++ < 5 allows five requests, so four redirects can be followed
         * and a fifth redirect ends with 497. Any IOException becomes 495, which run may retry.
         */
        private void connectWithRedirects() throws StopRequestException {
            int redirects = 0;
            while (redirects++ < 5) {
                HttpURLConnection connection = null;
                try {
                    if (url == null) {
                        url = new URL(segment.uri);
                    }
                    checkNotStopped(HlsDownloadTask.this);
                    connection = (HttpURLConnection)url.openConnection();
                    if (executeDownload(connection)) {
                        return;
                    }
                } catch (IOException e) {
                    throw new StopRequestException(495, e);
                } finally {
                    if (connection != null) {
                        try {
                            connection.disconnect();
                        } catch (Exception e) {
                        }
                    }
                }
            }
            throw new StopRequestException(497, "Too many redirects");
        }

        // Returns true once the body has been downloaded, false after following a redirect
        private boolean executeDownload(HttpURLConnection connection) throws IOException, StopRequestException {
            // Redirects are turned off here so that this class can count them and keep the
            // segment's file names.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            applyHeaders(connection);
            // getResponseCode sends the request and blocks until the status line arrives or the
            // 20-second timeouts run out.
            final int responseCode = connection.getResponseCode();
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    downloadBody(connection);
                    return true;
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                case 307:
                    final String location = connection.getHeaderField("Location");
                    // Redirects are followed by hand. segment.uri stays as it is, since it names
                    // the .bak and .part files the segment is written to.
                    url = new URL(url, location);
                    return false;
                // No Range header is set, so a 206 or 416 reply does not match the request and
                // ends the attempt with 489.
                case HttpURLConnection.HTTP_PARTIAL:
                    throw new StopRequestException(489,
                            "Expected OK, but received partial");

                case HTTP_REQUESTED_RANGE_NOT_SATISFIABLE:
                    throw new StopRequestException(489,
                            "Requested range not satisfiable");

                // The Retry-After value is read before throwing 503, which run treats as
                // retryable.
                case HttpURLConnection.HTTP_UNAVAILABLE:
                    parseRetryAfter(connection);
                    throw new StopRequestException(HttpURLConnection.HTTP_UNAVAILABLE, connection.getResponseMessage());

                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    throw new StopRequestException(HttpURLConnection.HTTP_INTERNAL_ERROR, connection.getResponseMessage());

                default:
                    StopRequestException.throwForResponse(responseCode, connection.getResponseMessage());
                    throw null;
            }
        }

        /**
         * The download's own headers go first. A User-Agent is added only when none was given, and
         * the encoding is forced to identity so that the bytes counted match Content-Length.
         */
        private void applyHeaders(HttpURLConnection conn) {
            for (Pair<String, String> header : Collections.unmodifiableList(downloadInfo.requestHeaders)) {
                conn.addRequestProperty(header.first, header.second);
            }
            if (conn.getRequestProperty("User-Agent") == null) {
                conn.addRequestProperty("User-Agent", getUserAgent(HlsDownloadTask.this));
            }
            conn.setRequestProperty("Accept-Encoding", "identity");
        }

        private void parseRetryAfter(HttpURLConnection conn) {
            // A missing or non-numeric Retry-After reads as -1 and leaves no delay.
            int retry = conn.getHeaderFieldInt("Retry-After", -1);
            retryDelay = retry;
            if (retryDelay < 0) {
                retryDelay = 0;
            } else {
                // Seconds are clamped to 5..60, up to 5 random seconds are added, and the result
                // is turned into milliseconds. Example: a header of 2 with a draw of 3 gives 8000;
                // a header of 120 gives at most 65000, which onSegmentFinished caps at 60000.
                if (retryDelay < 5) {
                    retryDelay = 5;
                } else if (retryDelay > 60) {
                    retryDelay = 60;
                }
                retryDelay += DownloadFormatter.random.nextInt(6);
                retryDelay *= 1000;
            }
        }

        /**
         * Streams the body into the .bak file in 4096-byte chunks, checking for a pause or cancel
         * before each read and passing every write on to the segment and the overall progress.
         */
        private void downloadBody(HttpURLConnection connection) throws StopRequestException {
            downloadInfo.setStatus(192);

            ++openConnections;

            InputStream stream = null;
            try {
                try {
                    stream = connection.getInputStream();
                } catch (IOException e) {
                    throw new StopRequestException(495, e);
                }

                byte[] dataBuffer = new byte[4096];
                long received = 0;
                while (true) {
                    checkNotPausedOrCanceled(HlsDownloadTask.this);
                    int bytesRead = readChunk(stream, dataBuffer);
                    if (bytesRead == -1) {
                        // A body that ends short of its Content-Length was cut off.
                        if (connection.getContentLength() > received) {
                            throw new StopRequestException(495, "Response ended before its length");
                        }
                        break;
                    } else {
                        // Marks that this attempt made progress, which resets the retry budget in
                        // run.
                        wroteData = true;
                        int bytesWritten = writeChunk(dataBuffer, bytesRead);
                        received += bytesWritten;
                        segment.downloadedBytes += bytesWritten;
                        updateProgress(bytesWritten);
                    }
                }
            } catch (StopRequestException e) {

                throw e;
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
                --openConnections;
            }
        }

        /**
         * Read failures become 495, so a broken connection can be retried; -1 marks the end of the
         * stream.
         */
        private int readChunk(InputStream stream, byte[] buffer) throws StopRequestException {
            try {
                return stream.read(buffer);
            } catch (IOException e) {
                throw new StopRequestException(495, "Failed reading response: " + e, e);
            }
        }

        /**
         * Write failures become 492, which run does not retry.
         */
        private int writeChunk(byte[] buffer, int length) throws StopRequestException {
            try {
                output.write(buffer, 0, length);
                return length;
            } catch (IOException e) {
                throw new StopRequestException(492, e);
            }
        }

        /**
         * The .bak file is named by the hash of segment.uri in the cache directory. It is created
         * when missing and opened at position 0, so a retry writes over bytes from the start.
         */
        private void openOutputFile() throws StopRequestException {
            try {
                File file = getBackupFile(segment.uri);
                if (!file.exists()) {
                    if (!file.createNewFile()) {
                        throw new StopRequestException(492, "cant create download file");
                    }
                }

                output = new RandomAccessFile(file, "rw");
            } catch (IOException exception) {
                throw new StopRequestException(492, "get download file error");
            }
        }
    }
    /**
     * Holds a segment while it downloads; onSegmentFinished renames it to the .part file on
     * success.
     */
    public static File getBackupFile(String uri) {
        return new File(BrowserApp.getInstance().getCacheDir(), UrlHasher.hash(uri) + ".bak");
    }

    /**
     * Its existence marks a finished segment. parsePlaylist skips segments that have one, and
     * prepareDownload reuses the playlist's copy instead of fetching it again.
     */
    public static File getPartFile(String uri) {
        return new File(BrowserApp.getInstance().getCacheDir(), UrlHasher.hash(uri) + ".part");
    }

    /**
     * Runs on the handler thread as message 1. A malformed URL ends with 400. Stored counts equal
     * to the total end with 200 at once (for example 1000 of 1000), and counts above a positive
     * total end with 489.
     */
    static void prepareDownload(HlsDownloadTask task) {
        task.downloadInfo.setStatus(191);

        task.playlistState = new PlaylistState(task.downloadInfo);

        try {
            new URL(task.playlistState.uri);
        } catch (MalformedURLException e) {
            task.finishDownload(400);
            return;
        }

        long currentBytes = task.playlistState.currentBytes;
        long contentLength = task.playlistState.contentLength;
        if (currentBytes == contentLength) {
            task.finishDownload(HttpURLConnection.HTTP_OK);
            return;
        } else if (contentLength > 0 && currentBytes > contentLength) {
            task.finishDownload(489);
            return;
        }

        String uri = task.playlistState.uri;
        File part = getPartFile(uri);
        if (part.exists()) {
            task.parsePlaylist(task.playlistState);
        } else {
            // The playlist itself is fetched first as a segment of type 2
            task.startSegment(new Segment(-1, uri, 2), 0);
        }
    }

    /**
     * Checked before each connection; a paused download stops the worker with its pause reason as
     * the status.
     */
    static void checkNotStopped(HlsDownloadTask task) throws StopRequestException {
        DownloadInfo downloadInfo = task.downloadInfo;
        if (downloadInfo != null && downloadInfo.isPaused()) {
            throw new StopRequestException(downloadInfo.getPauseReason(), "download stop request");
        }
    }

    /**
     * Under the downloadInfo lock: control 1 pauses with 188 if the status is already 188 and 194
     * otherwise. Status 490 or a non-zero cancelState cancels with 490.
     */
    static void checkNotPausedOrCanceled(HlsDownloadTask task) throws StopRequestException {
        synchronized (task.downloadInfo) {
            DownloadInfo info = task.downloadInfo;
            if (info.control == 1) {
                throw new StopRequestException(task.downloadInfo.status != 188 ? 194 : 188,
                        "download paused by owner");
            }
            if (info.status == 490 || info.cancelState != 0) {
                throw new StopRequestException(490, "download canceled");
            }
        }
    }

    static String getUserAgent(HlsDownloadTask task) {
        String userAgent = task.downloadInfo.userAgent;
        return userAgent == null ? DownloadConfig.DEFAULT_USER_AGENT : userAgent;
    }

    /**
     * Runs on the handler thread for message 3. The worker and its future are removed at the same
     * index; get waits for the worker's thread to return from run, and its exceptions are ignored.
     */
    static void onSegmentFinished(HlsDownloadTask task, SegmentWorker worker) {
        Segment segment = worker.segment;

        int index = task.workers.indexOf(worker);
        task.workers.remove(index);

        try {
            task.workerFutures.get(index).get();
        } catch (Exception e) {
        }

        task.workerFutures.remove(index);

        // 195 schedules a new worker through message 2, carrying the segment and its retry count.
        // The delay is clamped to 5 to 60 seconds, but it is 2 seconds when no other worker is
        // active. Example: retryDelay 0 gives 5000 ms, or 2000 ms with no active workers.
        if (worker.result == 195) {
            int delay = worker.retryDelay;
            if (delay < 5000) {
                delay = 5000;
            } else if (delay > 60000) {
                delay = 60000;
            }

            long delayTime = task.activeWorkers == 0 ? 2000 : delay;
            task.handler.sendMessageDelayed(task.handler.obtainMessage(2, worker.retryCount, 0, segment), delayTime);
        } else {
            // The playlist's own fetch: on success its .part copy is parsed, which creates and
            // starts the segments; any failure ends the whole download.
            if (segment.type == 2) {
                if (worker.result == 200) {
                    if (!getBackupFile(segment.uri).renameTo(getPartFile(segment.uri))) {
                        Log.e("downloads", "rename failure");
                        task.finishDownload(492);
                        return;
                    }

                    task.parsePlaylist(task.playlistState);
                } else {
                    task.finishDownload(failureStatus(worker.result));
                    return;
                }
            } else {
                if (worker.result == 200) {
                    if (!getBackupFile(segment.uri).renameTo(getPartFile(segment.uri))) {
                        task.finishDownload(492);
                        return;
                    } else {
                        // After a segment completes, the first waiting segment in playlist order
                        // gets the freed worker slot. This keeps the number of running workers at
                        // maxConcurrent until none are waiting.
                        segment.state = 3;

                        int completed = 1;
                        for (Segment s : task.playlistState.segments) {
                            if (s.state == 2) {
                                task.startSegment(s, 0);
                                return;
                            } else if (s.state != 3) {
                                completed = 0;
                            }
                        }

                        // Every segment reached state 3, so the parts are joined; mergeSegments
                        // calls finishDownload itself.
                        if (completed == 1) {
                            task.mergeSegments(task.playlistState);
                            task.playlistState.currentBytes = task.sumSegmentBytes(task.playlistState.segments);
                        }
                    }
                } else {
                    task.finishDownload(failureStatus(worker.result));
                    return;
                }
            }

            // Also reached after the playlist is parsed; the download finishes here with this
            // worker's result only if no worker is left and no retry is waiting. The workers list
            // is used rather than activeWorkers: threads just started have not counted themselves
            // yet.
            if (task.workers.isEmpty() && !task.handler.hasMessages(2)) {
                task.finishDownload(worker.result);
            }
        }
    }

    /**
     * A stopped segment leaves the download paused (194, 188) or waiting for a network (196,
     * 197); any other failure is a data error.
     */
    static int failureStatus(int result) {
        // Example: a worker ending with 491 or 489 is reported as 495, while 196 is kept so that
        // the download waits for a network.
        return result == 194 || result == 188 || result == 196 || result == 197 ? result : 495;
    }

    /**
     * Runs for message 4. It moves currentBytes to the sum of segment bytes through
     * updateProgress. Example: a sum of 5000 with a current count of 4200 adds 800.
     */
    static void syncProgress(HlsDownloadTask task) {
        long sumBytes = task.sumSegmentBytes(task.playlistState.segments);
        long progress = sumBytes - task.playlistState.currentBytes;
        task.updateProgress(progress);
    }

    /**
     * Each worker gets its own thread through a FutureTask. Both lists are filled on the handler
     * thread before it can handle that worker's message 3, so their indexes stay aligned.
     */
    private void startSegment(Segment segment, int retryCount) {
        SegmentWorker worker = new SegmentWorker(segment);
        worker.retryCount = retryCount;
        workers.add(worker);
        FutureTask future = new FutureTask(worker, 0);
        new Thread(future).start();
        workerFutures.add(future);
    }

    private void finishDownload(int status) {
        // The merge finishes the download itself, and onSegmentFinished may try again after it.
        if (finished) {
            return;
        }
        finished = true;
        // Drops any pending message 2, so no new segment worker starts after the finish.
        handler.removeMessages(2);

        // With cancelState 1, the target and download files are deleted and the loop quits without
        // writing a status.
        if (downloadInfo.cancelState == 1) {
            new File(downloadInfo.filePath).delete();
            if (downloadInfo.fileName != null) {
                new File(downloadInfo.fileName).delete();
            }
            handler.getLooper().quit();
            return;
        }
        updateStatus(status, null, downloadInfo.retryCount);
        preferences.onDownloadFinished();
        // Time since run started is added to the stored download time, so several runs accumulate.
        if (startTime != 0) {
            long downloadTime = SystemClock.elapsedRealtime() - startTime;
            downloadInfo.downloadTime += downloadTime;
            ContentValues values = new ContentValues();
            values.put("download_time", downloadInfo.downloadTime);
            store.updateDownloadAsync(downloadInfo.id, values, null);
        }
        // Quitting the looper ends Looper.loop in run, which then clears handler.
        handler.getLooper().quit();
    }

    /**
     * Saves the status and, when playlistState exists, the file names, byte counts and failure
     * count, with null strings stored as empty. playlistState is still null when run ends before
     * prepareDownload.
     */
    private void updateStatus(int status, String error, int numFailed) {
        ContentValues values = new ContentValues();

        values.put("status", status);

        if (playlistState != null) {
            values.put("file", playlistState.filePath == null ? "" : playlistState.filePath);
            values.put("download_file", playlistState.fileName == null ? "" : playlistState.fileName);
            values.put("mimetype", playlistState.mimeType == null ? "" : playlistState.mimeType);
            values.put("continuing_state", 0);
            values.put("current_bytes", playlistState.currentBytes);
            values.put("boost_bytes", playlistState.boostBytes);
            values.put("total_bytes", playlistState.contentLength);
            values.put("lastmod", System.currentTimeMillis());
            values.put("numfailed", numFailed);
            values.put("method", 0);
            if (!TextUtils.equals(downloadInfo.url, playlistState.uri)) {
                values.put("uri", playlistState.uri);
            }
        }
        if (!TextUtils.isEmpty(error)) {
            values.put("errorMsg", error);
        }
        store.updateDownloadAsync(downloadInfo.id, values, null);
        downloadInfo.reportStatus(status);
    }

    /**
     * Only media segments (type 0) count. A segment in state 3 adds length, any other state adds
     * downloadedBytes. Example: two segments found on disk with 1000 and 2000 bytes plus one at
     * 300 give 3300.
     */
    private long sumSegmentBytes(List<Segment> segments) {
        long bytes = 0;
        for (Segment segment : segments) {
            if (segment.type == 0) {
                bytes += segment.state == 3 ? segment.length : segment.downloadedBytes;
            }
        }
        return bytes;
    }

    /**
     * Reads the key, works out the IV, then decrypts each media segment when a key is present and
     * appends it to filePath in playlist order. It ends with finishDownload in every case it
     * reaches.
     */
    private void mergeSegments(PlaylistState playlistState) {
        if (playlistState != null && playlistState.segments != null) {
            byte[] iv;
            byte[] key = null;
            if (!TextUtils.isEmpty(playlistState.keyUri)) {
                // The key is always the first segment when the playlist is encrypted
                Segment seg = playlistState.segments.get(0);
                File keyFile = getPartFile(seg.uri);
                // The whole key file is read, and its length sets the key size.
                int count = (int) keyFile.length();
                InputStream inputStream = null;

                try {
                    inputStream = new FileInputStream(keyFile);
                    inputStream.skip(0);
                    int remaining = count;
                    key = new byte[count];
                    while (true) {
                        int read = inputStream.read(key, count - remaining, remaining);
                        if (read == -1 || remaining <= 0) {
                            break;
                        }
                        remaining -= read;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    key = null;
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                if (TextUtils.isEmpty(playlistState.iv)) {
                    // Without an explicit IV, it is derived from the sequence number: this is the
                    // first segment's, and the loop below uses each segment's own.
                    int sequence = playlistState.mediaSequence;
                    // The IV is 16 bytes, all zero except the last four, which hold the sequence
                    // as a big-endian int. Example: sequence 13 gives last bytes 00 00 00 0D.
                    ByteBuffer ivBuffer = ByteBuffer.allocate(16);
                    ivBuffer.put(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
                    // putInt at index 12 writes bytes 12 to 15.
                    ivBuffer.order(ByteOrder.BIG_ENDIAN).putInt(12, sequence);
                    iv = ivBuffer.array();
                } else {
                    String hex = playlistState.iv;
                    // The playlist writes it as a hexadecimal-integer: 0x followed by 32 digits.
                    if (hex.startsWith("0x") || hex.startsWith("0X")) {
                        hex = hex.substring(2);
                    }
                    int length = hex.length();
                    iv = new byte[length / 2];
                    // Each pair of hex digits makes one byte. Example: 0A1B gives the bytes 0x0A
                    // and 0x1B.
                    for (int i = 0; i < length; i += 2) {
                        int high = Character.digit(hex.charAt(i), 16) << 4;
                        iv[i / 2] = (byte) (Character.digit(hex.charAt(i + 1), 16) + high);
                    }
                }

                // The IV is worked out before this check, but an unreadable key still ends the
                // download with 491.
                if (key == null) {
                    Log.e("downloads", "parse key file error");
                    finishDownload(491);
                    return;
                }
            } else {
                iv = null;
            }

            File downloadFile = new File(this.playlistState.filePath);
            boolean success = true;
            // Every segment's .part file, the key's included, is deleted only once all segments
            // have been joined, so a failed merge leaves them for the next run.
            ArrayList<File> filesToDelete = new ArrayList<>(playlistState.segments.size());
            int mediaIndex = 0;
            // The segments are appended to an empty file, so bytes of an earlier run (a
            // redownload to the same name) are not kept in front of them.
            downloadFile.delete();

            for (Segment segment : playlistState.segments) {
                File tmpFile = getPartFile(segment.uri);
                filesToDelete.add(tmpFile);
                // The key segment is never written to the output; it is only queued for deletion.
                if (segment.type == 1) {
                    continue;
                }

                byte[] segmentIv;
                // With no key, no cipher is made, so the zero IV goes unused. With a derived IV,
                // each media segment uses mediaSequence plus its position. Example: sequence 100
                // and the third media segment give 102, so the last four bytes are 00 00 00 66.
                if (iv == null) {
                    segmentIv = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                } else if (TextUtils.isEmpty(playlistState.iv)) {
                    segmentIv = ByteBuffer.allocate(16).order(ByteOrder.BIG_ENDIAN)
                            .putInt(12, playlistState.mediaSequence + mediaIndex).array();
                } else {
                    segmentIv = iv;
                }
                // Counts only media segments, so the key at index 0 does not shift the sequence
                // numbers.
                mediaIndex++;

                Cipher cipher = null;
                if (key != null) {
                    try {
                        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
                        // Each segment gets its own cipher, so CBC chaining and PKCS7 padding
                        // start and end within that segment.
                        cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
                        // If the cipher cannot be created, the download fails as with an
                        // unreadable key.
                        cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(segmentIv));
                    } catch (Exception e) {
                        Log.e("downloads", "create cipher failure ", e);
                        finishDownload(491);
                        return;
                    }
                }

                InputStream inputStream = null;
                RandomAccessFile randomOutput = null;
                try {
                    // The first open creates the output file, since it was deleted before the
                    // loop.
                    randomOutput = new RandomAccessFile(downloadFile, "rw");
                    inputStream = new FileInputStream(tmpFile);
                    if (cipher != null) {
                        try {
                            inputStream = new CipherInputStream(inputStream, cipher);
                        } catch (Exception e) {
                            Log.e("downloads", "create cipher input stream failure ", e);
                            inputStream = null;
                        }
                    }
                    if (inputStream == null) {
                        success = false;
                        break;
                    }
                    // Each segment is appended at the current end of the output file in playlist
                    // order.
                    randomOutput.seek(downloadFile.length());
                    byte[] buffer = new byte[1024];
                    while (true) {
                        int read = inputStream.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        randomOutput.write(buffer, 0, read);
                    }
                } catch (IOException e) {
                    success = false;
                    Log.e("downloads", "write file " + tmpFile + " error", e);
                    break;
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (randomOutput != null) {
                        try {
                            randomOutput.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

            // Only reached when every segment was copied; a failure part way ends with 492 below.
            if (success) {
                Iterator<File> iterator = filesToDelete.iterator();
                while (iterator.hasNext()) {
                    iterator.next().delete();
                }
                // The playlist's copy goes too, so the same URL is fetched afresh next time.
                getPartFile(playlistState.uri).delete();
                // The joined file's length is the final count of both current and total bytes.
                long length = downloadFile.length();
                playlistState.currentBytes = length;
                playlistState.contentLength = length;
                downloadInfo.currentBytes = length;
                downloadInfo.totalBytes = length;
                // The final report gives the joined length as both progress and total, with speed
                // 0.
                progressListener.onProgressUpdate(downloadInfo.id, length, playlistState.boostBytes, length, 0, 0);
                finishDownload(200);
            } else {
                finishDownload(492);
            }
        }
    }

    /**
     * Reads the playlist's .part copy and collects the key attributes, the media sequence, and
     * every non-comment, non-blank line as a segment URL resolved against the playlist URL. Later
     * key tags overwrite earlier ones. A bad MEDIA-SEQUENCE value throws, and the handler's catch
     * ends the download with 491.
     */
    private void parsePlaylist(PlaylistState playlistState) {
        if (playlistState == null) {
            return;
        }

        String uri = playlistState.uri;
        File file = getPartFile(uri);
        String content = "";
        if (file.exists()) {
            InputStream fis = null;
            BufferedInputStream bis = null;
            try {
                fis = new FileInputStream(file);
                bis = new BufferedInputStream(fis);
                // The whole file is read into one buffer sized by available().
                byte[] fileContent = new byte[bis.available()];
                bis.read(fileContent);
                content = new String(fileContent);
            }catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if(fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if(bis != null) {
                    try {
                        bis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (!TextUtils.isEmpty(content)) {
            BufferedReader reader = new BufferedReader(new StringReader(content));
            String line;
            while (true) {
                try {
                    line = reader.readLine();
                    if (line == null) {
                        break;
                    }

                    if (line.startsWith("#EXT-X-KEY:")) {
                        HashMap<String, String> attributes = parseAttributeList(line);
                        if (attributes != null) {
                            if (attributes.containsKey("METHOD")) {
                                playlistState.method = attributes.get("METHOD");
                            }
                            if (attributes.containsKey("URI")) {
                                playlistState.keyUri = resolveUrl(uri, attributes.get("URI").trim());
                            }
                            if (attributes.containsKey("IV")) {
                                playlistState.iv = attributes.get("IV");
                            }
                        }
                        continue;
                    } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                        playlistState.mediaSequence = Integer.valueOf(line.substring("#EXT-X-MEDIA-SEQUENCE:".length()));
                        continue;
                    }

                    if (!line.startsWith("#") && !TextUtils.isEmpty(line.trim())) {
                        playlistState.urls.add(resolveUrl(uri, line.trim()));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Only unencrypted playlists or AES-128 with a key URI are supported
        if (!playlistState.urls.isEmpty() && (TextUtils.isEmpty(playlistState.method)
                || playlistState.method.equals("NONE")
                || (playlistState.method.equals("AES-128") && !TextUtils.isEmpty(playlistState.keyUri)))) {

            // The key is added as segment 0 when present, which is where mergeSegments looks for
            // it.
            int firstMediaIndex = 0;
            if (!TextUtils.isEmpty(playlistState.keyUri)) {
                playlistState.segments.add(new Segment(0, playlistState.keyUri, 1));
                firstMediaIndex = 1;
            }

            for (int index = 0; index < playlistState.urls.size(); index++) {
                playlistState.segments.add(new Segment(firstMediaIndex + index, playlistState.urls.get(index), 0));
            }

            boolean completed = true;
            int maxConcurrent = playlistState.maxConcurrent;
            int startedCount = 0;
            // Segments already on disk count as done with their file size. For the rest, any stale
            // .bak is removed, the first maxConcurrent are started and the others wait in state 2.
            // Example: maxConcurrent 3 and 10 missing segments start 3 and leave 7 waiting.
            for (Segment segment : playlistState.segments) {
                File part = getPartFile(segment.uri);
                if (part.exists()) {
                    segment.state = 3;
                    segment.length = part.length();
                } else {
                    part.delete();
                    getBackupFile(segment.uri).delete();

                    if (startedCount < maxConcurrent) {
                        startSegment(segment, 0);
                        segment.state = 1;
                        startedCount += 1;
                    } else {
                        segment.state = 2;
                    }
                    completed = false;
                }
            }

            // With every part already on disk, the merge runs at once and no worker starts.
            if (completed) {
                mergeSegments(playlistState);
            }
        } else {
            // A playlist without segments or with an unsupported key method cannot be downloaded.
            finishDownload(491);
        }
    }

    /**
     * Returns null for an empty line; otherwise maps each attribute name to its value, with
     * surrounding quotes removed and a repeated name keeping its last value.
     */
    private HashMap<String, String> parseAttributeList(String attributeList) {
        if (TextUtils.isEmpty(attributeList)) {
            return null;
        }

        HashMap<String, String> attributes = new HashMap<>();
        Matcher matcher = ATTRIBUTE_PATTERN.matcher(attributeList);
        while (matcher.find()) {
            final String key = matcher.group(1);
            String value = matcher.group(2);
            if (value.startsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            attributes.put(key, value);
        }

        return attributes;
    }

    @Override
    public boolean isRunning() {
        return handler != null;
    }

    @Override
    public void run() {
        if (DownloadCompletionChecker.isCompleted(downloadInfo.url)) {
            updateStatus(HttpURLConnection.HTTP_OK, "", 0);
            return;
        }
        if (TextUtils.isEmpty(downloadInfo.filePath)) {
            updateStatus(492, "", 0);
            return;
        }

        Looper.prepare();
        handler = new Handler(Looper.myLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    // 1: start, 2: launch a segment, 3: segment finished, 4: sync progress
                    switch (msg.what) {
                        case 1:
                            prepareDownload(HlsDownloadTask.this);
                            break;
                        case 2:
                            startSegment((Segment) msg.obj, msg.arg1);
                            break;
                        case 3:
                            onSegmentFinished(HlsDownloadTask.this, (SegmentWorker)msg.obj);
                            break;
                        case 4:
                            syncProgress(HlsDownloadTask.this);
                            break;
                        default:
                            break;
                    }
                } catch (Throwable e) {
                    try {
                        finishDownload(491);
                    } catch (Throwable t) {

                    }
                    handler.getLooper().quit();
                }
                // Returning false lets the Handler's own handleMessage run too; for a plain
                // Handler that does nothing.
                return false;
            }
        });

        // Set before the first message, so finishDownload measures the whole time this run spent
        // in the loop.
        startTime = SystemClock.elapsedRealtime();
        handler.obtainMessage(1).sendToTarget();

        Looper.loop();

        // Cleared once the loop has quit, so isRunning reports false.
        handler = null;
    }
}
