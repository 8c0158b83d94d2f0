/*
 * Classifies files by their names, with getExtension as the base for the rest. getMediaType looks
 * the extension up in the two fixed sets. getMimeType asks the platform's MimeTypeMap first and
 * falls back on those sets only when the platform knows no type, then on the wildcard.
 */
package app.utils;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * File name helpers: extension, media kind ("video", "pic" or "other") and mime type.
 */
public final class FileUtils {

    /**
     * Entries are lower case only; getExtension lower-cases the extension before any lookup, so
     * "MP4" still matches.
     */
    private static final Set<String> VIDEO_EXTENSIONS = new HashSet<>(Arrays.asList(
            "mp4", "m4v", "3gp", "mkv", "webm", "avi", "mov", "flv", "ts", "m3u8", "mpg", "mpeg", "wmv"));
    private static final Set<String> PIC_EXTENSIONS = new HashSet<>(Arrays.asList(
            "jpg", "jpeg", "png", "gif", "webp", "bmp", "heic"));

    private FileUtils() {
    }

    /**
     * The part after the last dot of the name's last segment, lower case; "" when there is none.
     */
    public static String getExtension(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        // Only the last '/'-separated segment counts, so a dot in a folder name, as in "a.b/file",
        // gives no extension.
        String fileName = name.substring(name.lastIndexOf('/') + 1);
        int dot = fileName.lastIndexOf('.');
        // "archive.tar.gz" gives "gz", and ".nomedia" gives "nomedia" because a leading dot is not
        // excluded.
        if (dot < 0 || dot == fileName.length() - 1) {
            return "";
        }
        return fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * "video", "pic" or "other" for a file name or path; never null.
     */
    public static String getMediaType(String path) {
        String extension = getExtension(path);
        if (VIDEO_EXTENSIONS.contains(extension)) {
            return "video";
        }
        if (PIC_EXTENSIONS.contains(extension)) {
            return "pic";
        }
        return "other";
    }

    /**
     * The mime type for the file's extension, or the wildcard type when it is unknown.
     */
    public static String getMimeType(File file) {
        String extension = getExtension(file.getName());
        String type = extension.isEmpty() ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (type == null) {
            if (VIDEO_EXTENSIONS.contains(extension)) {
                // The type is built from the extension itself, so "mkv" gives "video/mkv"; m3u8
                // maps to "video/mp2t" and jpg to "image/jpeg".
                type = "video/" + ("m3u8".equals(extension) ? "mp2t" : extension);
            } else if (PIC_EXTENSIONS.contains(extension)) {
                type = "image/" + ("jpg".equals(extension) ? "jpeg" : extension);
            } else {
                type = "*/*";
            }
        }
        return type;
    }

    /**
     * A mime type without parameters, trimmed and in lower case ("Video/MP4; codecs=x" gives
     * "video/mp4"); null stays null.
     */
    public static String normalizeMimeType(String mimeType) {
        if (mimeType == null) {
            return null;
        }
        String type = mimeType.trim().toLowerCase(Locale.ROOT);
        int semicolon = type.indexOf(';');
        if (semicolon != -1) {
            type = type.substring(0, semicolon).trim();
        }
        return type;
    }
}
