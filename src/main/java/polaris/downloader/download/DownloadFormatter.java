/*
 * Formats byte counts for display with Android's Formatter. Strings are resolved from a stored
 * application context, or from the app instance before init. It also exposes one shared Random.
 */
package polaris.downloader.download;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Random;

import polaris.downloader.BrowserApp;

import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R;

/**
 * Size texts of the download notifications, and the shared random source of the engine's jitter.
 */
public final class DownloadFormatter {

    /**
     * One shared instance, so all jitter in the engine draws from a single sequence.
     */
    public static final Random random = new Random();

    private static Context context;

    private DownloadFormatter() {
    }

    public static void init(Context ctx) {
        if (ctx != null) {
            // The application context is kept instead of the one passed in, so an activity handed
            // in is not held after it ends.
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        }
    }

    private static Context context() {
        // Before init, or when init got only null, falls back to BrowserApp.getInstance().
        return context != null ? context : BrowserApp.getInstance();
    }

    /**
     * A readable size ("1.5 MB"); a negative size is unknown.
     */
    public static String formatSize(long size) {
        Context ctx = context();
        if (size < 0) {
            // Example: -1, the total of a new row whose size is not yet known, gives the unknown
            // string.
            return ctx.getString(R.string.unknown);
        }
        return Formatter.formatFileSize(ctx, size);
    }

    /**
     * "current/total", e.g. "1.0 MB/4.0 MB".
     */
    public static String formatProgress(long total, long current) {
        // The call takes the total first, but the text shows it last.
        return formatSize(current) + "/" + formatSize(total);
    }
}
