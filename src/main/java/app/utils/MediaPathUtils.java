/*
 * Turns an intent's URI into a string the player can open, preferring a real file path and falling
 * back on the URI's text. It tells video paths from others by extension through
 * FileUtils.getMediaType.
 */
package app.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Media locations as the player takes them: the path or URL an intent's data names, and whether a
 * path is a video.
 */
public final class MediaPathUtils {

    private MediaPathUtils() {
    }

    /**
     * file:// gives its path, content:// the file the provider reports (else the URI itself, which
     * the player can open), anything else such as an http(s) URL or a bare path is kept as it is;
     * null for no data.
     */
    public static String getFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if ("file".equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(scheme)) {
            // Asks the provider for the DATA column; try-with-resources closes the cursor on every
            // path, the early return included.
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                // An empty cursor, a null column or a provider that throws all fall through to the
                // URI's string form.
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getString(0);
                }
            } catch (Exception ignored) {
                // a provider without a file column
            }
        }
        return uri.toString();
    }

    /**
     * True when the path's extension is a video one.
     */
    public static boolean isVideo(String path) {
        return "video".equals(FileUtils.getMediaType(path));
    }
}
