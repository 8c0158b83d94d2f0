/*
 * Maps a MIME type or a file extension onto one of six icon groups. getCategoryFromExt turns the
 * extension into a MIME type through the platform's MimeTypeMap and passes it to
 * getCategoryFromMime, so both paths share one set of rules.
 */
package filetype;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * Sorts a file into the download sheet's icon groups: "doc", "apk", "pic", "audio", "video" or
 * "other". Never returns null.
 */
public final class FileTypes {

    private FileTypes() {
    }

    /**
     * The group of a MIME type such as "image/png"; null or unknown gives "other".
     */
    public static String getCategoryFromMime(String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            return "other";
        }
        // The tests run in order and the first match wins; matching ignores case because the type
        // is lower-cased first.
        String type = mimeType.toLowerCase(Locale.ROOT);
        if (type.startsWith("image/")) {
            return "pic";
        }
        if (type.startsWith("video/")) {
            return "video";
        }
        if (type.startsWith("audio/")) {
            return "audio";
        }
        if (type.equals("application/vnd.android.package-archive")) {
            return "apk";
        }
        // Office, OpenDocument, PDF, RTF and every text type count as documents, so "text/html" is
        // a "doc".
        if (type.startsWith("text/") || type.equals("application/pdf") || type.equals("application/msword")
                || type.equals("application/rtf") || type.startsWith("application/vnd.ms-")
                || type.startsWith("application/vnd.openxmlformats-officedocument")
                || type.startsWith("application/vnd.oasis.opendocument")) {
            return "doc";
        }
        return "other";
    }

    /**
     * The group of a file extension, with or without its dot (".mp4" or "mp4").
     */
    public static String getCategoryFromExt(String extension) {
        if (TextUtils.isEmpty(extension)) {
            return "other";
        }
        String ext = extension.startsWith(".") ? extension.substring(1) : extension;
        ext = ext.toLowerCase(Locale.ROOT);
        // apk is settled before the lookup, so it gives "apk" whatever the platform maps it to; an
        // extension the platform doesn't know gives a null type and so "other".
        if (ext.equals("apk")) {
            return "apk";
        }
        return getCategoryFromMime(MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext));
    }
}
