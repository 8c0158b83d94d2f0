/*
 * Stateless static helpers for choosing and checking where and what to download. Each works on its
 * arguments alone; they do not call one another and keep no state.
 */
package polaris.downloader.download;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Patterns;

import java.io.File;
import java.util.Locale;

/**
 * Helpers about download folders, sizes and links.
 */
public final class DownloadUtils {

    private DownloadUtils() {
    }

    /**
     * Bytes free for the app on the volume of path (the nearest existing parent is measured);
     * 0 when nothing of the path exists.
     */
    public static long getAvailableSize(String path) {
        File dir = path == null ? null : new File(path);
        // Walks up to the nearest existing path, so a folder not yet created is measured on the
        // volume that will hold it. For /sdcard/Download/new/a.mp4 with only /sdcard/Download
        // present, /sdcard/Download is measured.
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        if (dir == null) {
            return 0;
        }
        try {
            return new StatFs(dir.getPath()).getAvailableBytes();
        } catch (IllegalArgumentException e) {
            // The StatFs constructor throws IllegalArgumentException for a path it cannot stat;
            // File.getUsableSpace is the fallback.
            return dir.getUsableSpace();
        }
    }

    /**
     * A readable size, as the other size texts of the app show it.
     */
    public static String formatSize(long size) {
        return DownloadFormatter.formatSize(size);
    }

    /**
     * The public Download folder, or, when publicFolder is false, the app's own download folder
     * on external storage.
     */
    public static String getDefaultDownloadPath(Context context, boolean publicFolder) {
        File dir = publicFolder
                ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                : context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir returns null when shared storage is unavailable. The Downloads
        // folder under the app's internal files directory is then used, so a path is always
        // returned.
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        }
        return dir.getAbsolutePath();
    }

    /**
     * True for an http or https web address.
     */
    public static boolean isValid(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        String url = text.trim();
        String lower = url.toLowerCase(Locale.US);
        return (lower.startsWith("http://") || lower.startsWith("https://"))
                && Patterns.WEB_URL.matcher(url).matches();
    }
}
