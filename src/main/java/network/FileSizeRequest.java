/*
 * Wraps a blocking HttpURLConnection HEAD request in an RxJava Single. Nothing touches the network
 * until the Single is subscribed, and every failure becomes the value -1 instead of an error. The
 * extension list is a shared constant that lets callers tell video links apart.
 */
package network;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;

import io.reactivex.Single;
import model.ContentHeader;

/**
 * Looks up a file's size with an HTTP HEAD request. The lookup runs when subscribed, on the
 * subscriber's scheduler. A failed request or an answer other than 2xx gives the length -1,
 * like a server that sends no Content-Length.
 */
public final class FileSizeRequest {
    /** File extensions that name a video. */
    public static final Collection<String> videoExtensions = Arrays.asList("mp4", "m3u8", "webm", "3gp", "mkv", "mov");

    private FileSizeRequest() {
    }

    public static Single<ContentHeader> create(final String url) {
        // fromCallable runs headLength again for each subscriber, so subscribing twice sends two
        // requests. headLength catches every Exception, so the Single succeeds even for a
        // malformed url.
        return Single.fromCallable(() -> new ContentHeader(headLength(url)));
    }

    private static long headLength(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            // Each wait is capped at 15 seconds (15 * 1000 ms), so a dead host ends as -1 instead
            // of holding the subscriber's thread.
            connection.setConnectTimeout(15 * 1000);
            connection.setReadTimeout(15 * 1000);
            int code = connection.getResponseCode();
            // Codes 200 through 299 pass. A 404 or a 500 returns -1, the same as a failed
            // connection.
            if (code < 200 || code >= 300) {
                return -1;
            }
            // getContentLengthLong itself gives -1 when the header is absent or can't be parsed.
            return connection.getContentLengthLong();
        } catch (Exception e) {
            return -1;
        } finally {
            if (connection != null) {
                // Runs on every path, including the early -1 returns.
                connection.disconnect();
            }
        }
    }
}
