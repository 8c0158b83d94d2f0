/*
 * Runs one HTTP download, to completion or to a stop, on the thread that calls run. run prepares
 * the partial file and hands over to downloadWithRetries, which loops over executeDownload.
 * executeDownload opens connections, follows redirects and maps responses; readHeaders then
 * records size and resume data, and transferData copies the body while checking pause and cancel
 * requests on the shared DownloadInfo. Every outcome travels as a StopRequestException carrying a
 * raw status, and finishDownload turns the final status into file changes, a store update and
 * listener calls. Per-run progress lives in fields, so one instance serves one run at a time.
 */
package polaris.downloader.download;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import app.download.db.DownloadStore;
import listeners.CompletionListener;
import listeners.ProgressListener;

/**
 * Downloads one plain file over HTTP into "<file>.downloadpart" beside the target and renames it
 * to the target when complete. A stopped download resumes from the partial file with a Range
 * request (and If-Match when the server gave an ETag). Status codes are those of HlsDownloadTask:
 * 192 receiving, 194 paused, 195 waiting to retry, 200 done, 489 cannot resume, 492 file error,
 * 495 data error, 497 too many redirects, or the HTTP error.
 */
public class HttpDownloadTask implements DownloadTask {

    /**
     * Checked with redirects++ >= 5, so five redirects are followed and the sixth ends the
     * download with 497.
     */
    static final int MAX_REDIRECTS = 5;
    /**
     * Example: when no data is written, failures one to four each wait and retry, and the fifth in
     * a row ends the download with its status. An attempt that wrote data resets the count to 1.
     */
    static final int MAX_RETRIES = 5;
    static final String TEMP_SUFFIX = ".downloadpart";

    private final NetworkMonitor networkMonitor;
    private final DownloadInfo downloadInfo;
    private final DownloadPreferences preferences;
    private final ProgressListener progressListener;
    private final CompletionListener completionListener;
    private final DownloadStore store;

    /**
     * volatile, so isRunning sees the value written by the run thread from any other thread.
     */
    private volatile boolean running;
    private File tempFile;
    /**
     * Bytes in the partial file. It is reset from the file's length at each attempt, so the file
     * on disk, not the stored count, decides where a resume starts.
     */
    private long currentBytes;
    /**
     * -1 while unknown. transferData checks the body length only when this is 0 or more.
     */
    private long totalBytes = -1;
    private String etag;
    private int continuingState;
    /**
     * The type of network the last attempt started on; checkNetwork compares against it to notice
     * a switch to mobile.
     */
    private int networkType = -1;
    /**
     * Milliseconds taken from Retry-After, or 0 for the 5 s default. Cleared before each attempt.
     */
    private int retryDelay;
    /**
     * Whether the current attempt wrote any bytes. It makes downloadWithRetries restart its
     * failure count.
     */
    private boolean wroteData;

    /**
     * Smoothed bytes per second. 0 means no sample yet, so the first sample is taken as it is.
     */
    private long speed;
    private long lastSampleTime;
    private long lastSampleBytes;
    private long lastNotifiedBytes;
    private long lastNotifiedTime;
    private long lastSavedBytes;
    private long lastSavedTime;

    public HttpDownloadTask(Context context, NetworkMonitor networkMonitor, DownloadInfo downloadInfo,
                            DownloadPreferences preferences, ProgressListener progressListener, CompletionListener completionListener) {
        this.networkMonitor = networkMonitor;
        this.downloadInfo = downloadInfo;
        this.preferences = preferences;
        this.progressListener = progressListener;
        this.completionListener = completionListener;
        this.store = DownloadStore.getInstance();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        running = true;
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        long startTime = SystemClock.elapsedRealtime();
        int status;
        String error = null;
        try {
            // A URL that DownloadCompletionChecker already reports as completed skips the network
            // and goes straight to finishDownload with 200. tempFile stays null there, so no
            // rename is tried.
            if (DownloadCompletionChecker.isCompleted(downloadInfo.url)) {
                status = 200;
            } else if (TextUtils.isEmpty(downloadInfo.filePath)) {
                // With no target path there is nowhere to write, so 492 is reported without
                // opening a connection.
                status = 492;
            } else {
                tempFile = new File(downloadInfo.filePath + TEMP_SUFFIX);
                // A row with no bytes counted (new, or reset for a redownload) starts from zero.
                if (downloadInfo.currentBytes <= 0) {
                    tempFile.delete();
                }
                // fileName holds the partial path while the download runs. finishDownload clears
                // it after a successful rename and otherwise stores it as download_file.
                downloadInfo.fileName = tempFile.getPath();
                // The ETag and size from earlier runs seed the first request, so a resume can send
                // If-Match right away.
                etag = downloadInfo.etag;
                totalBytes = downloadInfo.totalBytes;
                // Reset for every run; if no response headers are read, it stays 0, and
                // finishDownload stores that 0.
                continuingState = 0;
                status = downloadWithRetries();
            }
        } catch (StopRequestException e) {
            status = e.getFinalStatus();
            error = e.getMessage();
        } catch (Throwable e) {
            e.printStackTrace();
            status = 491;
            error = e.toString();
        }
        // running is cleared only after the final status is written, and in a finally, so an
        // exception from finishDownload cannot leave it set.
        try {
            finishDownload(status, error, startTime);
        } finally {
            running = false;
        }
    }

    /**
     * Data errors, 500 and 503 are tried again, up to MAX_RETRIES times in a row without new data,
     * after 5 to 60 s (or the server's Retry-After), while a usable network is there.
     */
    private int downloadWithRetries() throws StopRequestException {
        int retries = 0;
        while (true) {
            try {
                NetworkInfo networkInfo = networkMonitor.getActiveNetworkInfo();
                // A null network info keeps the previous networkType.
                if (networkInfo != null) {
                    networkType = networkInfo.getType();
                }
                wroteData = false;
                retryDelay = 0;
                executeDownload();
                // 200 here only means the body arrived; the rename and the final write happen
                // later in finishDownload.
                return 200;
            } catch (StopRequestException e) {
                int status = e.getFinalStatus();
                // Every other status, including the pauses 194 and 188 and cancel 490, goes
                // straight to run.
                if (status != 495 && status != 500 && status != 503) {
                    throw e;
                }
                retries = wroteData ? 1 : retries + 1;
                if (retries >= MAX_RETRIES) {
                    throw e;
                }
                // Before waiting, a lost network (196) or a switch to a disallowed mobile network
                // (197) ends the loop with that status instead of retrying.
                int networkStatus = checkNetwork();
                if (networkStatus != 195) {
                    return networkStatus;
                }
                // retryCount and status 195 go onto the shared info during the wait. retryCount is
                // later stored as numfailed.
                downloadInfo.retryCount = retries;
                downloadInfo.setStatus(195);
                waitBeforeRetry();
            }
        }
    }

    /**
     * 195 when the download may go on: on the same kind of network, on any network but mobile,
     * or on mobile when bit 1 of allowedNetworkTypes allows it (else 197); 196 with no network.
     */
    private int checkNetwork() {
        NetworkInfo networkInfo = networkMonitor.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return 196;
        }
        if (networkInfo.getType() != networkType && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE
                && (downloadInfo.allowedNetworkTypes & 1) == 0) {
            return 197;
        }
        return 195;
    }

    private void waitBeforeRetry() throws StopRequestException {
        int delay = retryDelay > 0 ? retryDelay : 5000;
        // Example: Retry-After 120 was already clamped by parseRetryAfter to 60 s plus up to 5 s,
        // say 63000 ms. Math.min here cuts it to 60000.
        long end = SystemClock.elapsedRealtime() + Math.min(delay, 60000);
        while (SystemClock.elapsedRealtime() < end) {
            // Checked every 200 ms, so a pause or cancel during the wait ends it within about that
            // time.
            checkNotPausedOrCanceled();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new StopRequestException(490, "download interrupted");
            }
        }
    }

    private void executeDownload() throws StopRequestException {
        checkNotPausedOrCanceled();
        URL url;
        try {
            url = new URL(downloadInfo.url);
        } catch (IOException e) {
            // MalformedURLException is an IOException, so a bad URL ends the download as raw 400,
            // which downloadWithRetries does not retry.
            throw new StopRequestException(400, e);
        }
        int redirects = 0;
        while (true) {
            HttpURLConnection connection = null;
            try {
                checkNotPausedOrCanceled();
                // The partial file's length is re-read for every request, including after a
                // redirect, so resuming always follows what is on disk.
                currentBytes = tempFile.exists() ? tempFile.length() : 0;
                boolean resuming = currentBytes > 0;
                connection = (HttpURLConnection) url.openConnection();
                // Redirects are handled by this loop, so each hop counts toward MAX_REDIRECTS and
                // gets the headers applied again.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(20000);
                applyHeaders(connection, resuming);
                int responseCode = connection.getResponseCode();
                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK:
                        // The whole body: a partial file from an earlier run is written over.
                        readHeaders(connection, false);
                        transferData(connection, false);
                        return;
                    case HttpURLConnection.HTTP_PARTIAL:
                        // A 206 to a request sent without Range is refused as 489, because its
                        // body would start at an offset no byte on disk matches.
                        if (!resuming) {
                            throw new StopRequestException(489, "Expected OK, but received partial");
                        }
                        readHeaders(connection, true);
                        transferData(connection, true);
                        return;
                    case HttpURLConnection.HTTP_MOVED_PERM:
                    case HttpURLConnection.HTTP_MOVED_TEMP:
                    case HttpURLConnection.HTTP_SEE_OTHER:
                    case 307:
                    case 308:
                        if (redirects++ >= MAX_REDIRECTS) {
                            throw new StopRequestException(497, "Too many redirects");
                        }
                        // A relative Location is resolved against the current URL.
                        url = new URL(url, connection.getHeaderField("Location"));
                        // break leaves only the switch; the while loop then makes the next request
                        // to the new URL.
                        break;
                    case 416:
                        // The partial file already holds the whole body.
                        if (resuming && totalBytes > 0 && currentBytes >= totalBytes) {
                            return;
                        }
                        throw new StopRequestException(489, "Requested range not satisfiable");
                    case HttpURLConnection.HTTP_PRECON_FAILED:
                        // The file changed on the server since the partial download.
                        throw new StopRequestException(489, "Precondition failed");
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        parseRetryAfter(connection);
                        // parseRetryAfter runs first, so the wait before the retry can use the
                        // server's value.
                        throw new StopRequestException(HttpURLConnection.HTTP_UNAVAILABLE, connection.getResponseMessage());
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        throw new StopRequestException(HttpURLConnection.HTTP_INTERNAL_ERROR, connection.getResponseMessage());
                    default:
                        StopRequestException.throwForResponse(responseCode, connection.getResponseMessage());
                }
            } catch (IOException e) {
                // Any IOException while connecting or reading the response becomes 495, which
                // downloadWithRetries treats as retryable.
                throw new StopRequestException(495, e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    private void applyHeaders(HttpURLConnection connection, boolean resuming) {
        for (Pair<String, String> header : Collections.unmodifiableList(downloadInfo.requestHeaders)) {
            connection.addRequestProperty(header.first, header.second);
        }
        // The default User-Agent is added only when the stored headers did not bring one.
        if (connection.getRequestProperty("User-Agent") == null) {
            connection.addRequestProperty("User-Agent",
                    downloadInfo.userAgent == null ? DownloadConfig.DEFAULT_USER_AGENT : downloadInfo.userAgent);
        }
        // An uncompressed body keeps the byte counts equal to what is written to disk.
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (resuming) {
            if (etag != null) {
                connection.addRequestProperty("If-Match", etag);
            }
            // Example: a 1048576-byte partial file sends Range bytes=1048576-, asking for
            // everything after the bytes already held.
            connection.addRequestProperty("Range", "bytes=" + currentBytes + "-");
        }
    }

    /**
     * Takes the total size, the ETag and whether the download can be resumed later, and records
     * them in the row: continuing state 2 with an ETag, 3 with byte ranges or a known size, -1
     * otherwise.
     */
    private void readHeaders(HttpURLConnection connection, boolean partial) {
        long length = connection.getContentLengthLong();
        if (partial) {
            String range = connection.getHeaderField("Content-Range");
            int slash = range == null ? -1 : range.lastIndexOf('/');
            long total = -1;
            if (slash >= 0) {
                try {
                    total = Long.parseLong(range.substring(slash + 1).trim());
                } catch (NumberFormatException ignore) {
                }
            }
            // Example with 1000 bytes held: Content-Range bytes 1000-4999/5000 gives 5000. Without
            // a usable total, a Content-Length of 4000 also gives 5000. With neither, the old
            // total stays.
            totalBytes = total > 0 ? total : (length >= 0 ? currentBytes + length : totalBytes);
        } else {
            // For a full response, a missing Content-Length gives -1, which turns off the length
            // check in transferData.
            totalBytes = length;
        }
        String newEtag = connection.getHeaderField("ETag");
        if (newEtag != null) {
            etag = newEtag;
        } else if (!partial) {
            etag = null;
        }
        if (etag != null) {
            continuingState = 2;
        } else if (partial || "bytes".equalsIgnoreCase(connection.getHeaderField("Accept-Ranges")) || totalBytes > 0) {
            continuingState = 3;
        } else {
            continuingState = -1;
        }
        downloadInfo.totalBytes = totalBytes;
        downloadInfo.etag = etag;

        ContentValues values = new ContentValues();
        values.put("total_bytes", totalBytes);
        values.put("etag", etag == null ? "" : etag);
        values.put("continuing_state", continuingState);
        values.put("download_file", tempFile.getPath());
        // Saved asynchronously with no callback, so the row may trail the in-memory fields for a
        // while.
        store.updateDownloadAsync(downloadInfo.id, values, null);
        if (completionListener != null) {
            completionListener.onError(downloadInfo.id, continuingState);
        }
    }

    private void transferData(HttpURLConnection connection, boolean append) throws StopRequestException {
        downloadInfo.setStatus(192);
        if (!append) {
            // A 200 response restarts from zero, and the stream below opens without append,
            // overwriting the partial file.
            currentBytes = 0;
        }
        lastSampleTime = SystemClock.elapsedRealtime();
        lastSampleBytes = currentBytes;
        InputStream input = null;
        OutputStream output = null;
        try {
            try {
                input = connection.getInputStream();
            } catch (IOException e) {
                throw new StopRequestException(495, e);
            }
            try {
                output = new FileOutputStream(tempFile, append);
            } catch (IOException e) {
                throw new StopRequestException(492, e);
            }
            byte[] buffer = new byte[4096];
            while (true) {
                // Checked before every 4096-byte read, so a pause or cancel ends the transfer
                // within one buffer or one blocked read.
                checkNotPausedOrCanceled();
                int read;
                try {
                    read = input.read(buffer);
                } catch (IOException e) {
                    throw new StopRequestException(495, "Failed reading response: " + e, e);
                }
                if (read == -1) {
                    break;
                }
                try {
                    output.write(buffer, 0, read);
                } catch (IOException e) {
                    throw new StopRequestException(492, e);
                }
                wroteData = true;
                currentBytes += read;
                updateProgress();
            }
            // Example: totalBytes 5000 and a stream ending at 4800 gives 495. The retry then
            // resumes from the 4800 bytes on disk, with the failure count back at 1 because data
            // was written.
            if (totalBytes >= 0 && currentBytes != totalBytes) {
                throw new StopRequestException(495, "Closed before the end of the body");
            }
        } finally {
            closeQuietly(input);
            closeQuietly(output);
            // The shared info gets the byte count even when the transfer throws, so it reflects
            // what actually reached the file.
            downloadInfo.currentBytes = currentBytes;
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignore) {
            }
        }
    }

    private void checkNotPausedOrCanceled() throws StopRequestException {
        // Read under the info's monitor, the same one DownloadTaskManager.pauseTask holds while
        // setting control.
        synchronized (downloadInfo) {
            // Cancel is checked before an owner pause, and that before a pause carrying a stored
            // reason, so the first match decides the status.
            if (downloadInfo.cancelState != 0 || downloadInfo.status == 490) {
                throw new StopRequestException(490, "download canceled");
            }
            if (downloadInfo.control == 1) {
                throw new StopRequestException(downloadInfo.status != 188 ? 194 : 188, "download paused by owner");
            }
            if (downloadInfo.isPaused()) {
                throw new StopRequestException(downloadInfo.getPauseReason(), "download stop request");
            }
        }
    }

    /**
     * Retry-After is clamped to 5..60 s plus 0..5 s, in ms; missing or invalid leaves 0.
     */
    private void parseRetryAfter(HttpURLConnection connection) {
        // getHeaderFieldInt returns -1 for a missing or non-numeric header.
        int retry = connection.getHeaderFieldInt("Retry-After", -1);
        if (retry < 0) {
            retryDelay = 0;
        } else {
            // Example: Retry-After 2 becomes 5 s plus 0 to 5 s, so 5000 to 10000 ms.
            retryDelay = (Math.max(5, Math.min(60, retry)) + DownloadFormatter.random.nextInt(6)) * 1000;
        }
    }

    /**
     * Listeners hear of progress every 4 KiB and 500 ms at most; the row is written every 1 KiB
     * and 2 s at most. Speed is a smoothed 500 ms sample.
     */
    private void updateProgress() {
        long now = SystemClock.elapsedRealtime();
        long sampleDelta = now - lastSampleTime;
        if (sampleDelta > 500) {
            long sampleSpeed = ((currentBytes - lastSampleBytes) * 1000) / sampleDelta;
            // Example: a speed of 1000 and a new sample of 2000 give (3000 + 2000) / 4 = 1250
            // bytes per second.
            speed = speed == 0 ? sampleSpeed : (speed * 3 + sampleSpeed) / 4;
            lastSampleTime = now;
            lastSampleBytes = currentBytes;
        }
        if (currentBytes - lastNotifiedBytes > 4096 && now - lastNotifiedTime > 500) {
            progressListener.onProgressUpdate(downloadInfo.id, currentBytes, currentBytes, totalBytes, speed, speed);
            lastNotifiedBytes = currentBytes;
            lastNotifiedTime = now;
        }
        // Between saves the row can lag the file by up to about 2 s of progress; executeDownload
        // re-reads the file length on the next attempt anyway.
        if (currentBytes - lastSavedBytes >= 1024 && now - lastSavedTime >= 2000) {
            ContentValues values = new ContentValues();
            values.put("current_bytes", currentBytes);
            values.put("boost_bytes", currentBytes);
            store.updateDownloadAsync(downloadInfo.id, values, null);
            lastSavedBytes = currentBytes;
            lastSavedTime = now;
        }
    }

    /**
     * A cancelled (removed) download deletes its files and writes nothing. Otherwise a complete
     * partial file becomes the target, and the final status, counts and time go to the row and
     * the listeners.
     */
    private void finishDownload(int status, String error, long startTime) {
        // Only cancelState 1 returns before the row and the listeners are touched; other non-zero
        // cancel states fall through and write their status.
        if (downloadInfo.cancelState == 1) {
            if (downloadInfo.filePath != null) {
                new File(downloadInfo.filePath).delete();
            }
            if (tempFile != null) {
                tempFile.delete();
            }
            return;
        }
        if (status == 200 && tempFile != null) {
            File target = new File(downloadInfo.filePath);
            // An existing target is deleted first, so the rename does not depend on overwrite
            // support.
            target.delete();
            if (tempFile.renameTo(target)) {
                // The counts come from the renamed file, so the final values match the disk even
                // when the length was never known.
                currentBytes = target.length();
                totalBytes = currentBytes;
                downloadInfo.currentBytes = currentBytes;
                downloadInfo.totalBytes = totalBytes;
                downloadInfo.fileName = null;
                progressListener.onProgressUpdate(downloadInfo.id, currentBytes, currentBytes, totalBytes, 0, 0);
            } else {
                // A failed rename turns success into 492 and leaves the partial file where it is.
                status = 492;
                error = "cannot rename " + tempFile;
            }
        }

        downloadInfo.downloadTime += SystemClock.elapsedRealtime() - startTime;
        ContentValues values = new ContentValues();
        values.put("status", status);
        // Byte counts and resume data are written only when a partial file was set up. The early
        // 200 and 492 outcomes of run leave those columns as they were stored.
        if (tempFile != null) {
            values.put("current_bytes", currentBytes);
            values.put("boost_bytes", currentBytes);
            values.put("total_bytes", totalBytes);
            values.put("download_file", downloadInfo.fileName == null ? "" : downloadInfo.fileName);
            values.put("continuing_state", continuingState);
        }
        values.put("lastmod", System.currentTimeMillis());
        values.put("numfailed", downloadInfo.retryCount);
        values.put("method", 0);
        values.put("download_time", downloadInfo.downloadTime);
        if (!TextUtils.isEmpty(error)) {
            values.put("errorMsg", error);
        }
        store.updateDownloadAsync(downloadInfo.id, values, null);
        // The info's status is set before reportStatus. preferences.onDownloadFinished runs last,
        // after the row update has been queued.
        downloadInfo.status = status;
        downloadInfo.reportStatus(status);
        preferences.onDownloadFinished();
    }
}
