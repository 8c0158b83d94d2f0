/*
 * A single static test on a download's uri.
 */
package polaris.downloader.download;

/**
 * Tells whether a download's content is already in hand, so there is nothing to fetch: a data:
 * URI carries its bytes itself (see Base64ImageRequest).
 */
public final class DownloadCompletionChecker {

    private DownloadCompletionChecker() {
    }

    public static boolean isCompleted(String uri) {
        // ignoreCase true also accepts "DATA:" and "Data:". A null uri or one shorter than five
        // characters gives false.
        return uri != null && uri.regionMatches(true, 0, "data:", 0, 5);
    }
}
