package polaris.downloader.utils;

import android.net.Uri;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Reads a readable file name out of a link.
 */
public final class DecodeUtils {

    private DecodeUtils() {
    }

    /**
     * The last path segment of url, or null.
     */
    public static String parseUrl(String url) {
        return TextUtils.isEmpty(url) ? null : Uri.parse(url).getLastPathSegment();
    }

    /**
     * name percent-decoded; when name is empty, the last path segment of referer. With
     * keepExtension false the extension is dropped.
     */
    public static String decodeName(String referer, String name, boolean keepExtension) {
        if (TextUtils.isEmpty(name)) {
            name = parseUrl(referer);
        }
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        try {
            name = URLDecoder.decode(name, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException ignore) {
        }
        int dot = name.lastIndexOf('.');
        return keepExtension || dot <= 0 ? name : name.substring(0, dot);
    }
}
