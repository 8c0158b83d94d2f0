/*
 * Collects optional fields through setters, each null until set, and turns them into ContentValues
 * in which only the set fields become columns; unset ones are left out rather than written as
 * null.
 */
package polaris.downloader.download;

import android.content.ContentValues;
import android.net.Uri;

import java.io.File;

/**
 * One download to be queued: the address, the page it came from (sent as Referer and kept as the
 * download's website), its MIME type and where it is saved. toContentValues gives the row that
 * DownloadStore inserts.
 */
public class Request {
    private final String uri;
    private String referer;
    private String mimeType;
    private String description;
    private String fileName;
    /**
     * Integer rather than int, so "never set" (null) can be told apart from any mask, 0 included.
     */
    private Integer allowedNetworkTypes;

    /**
     * Only uri.toString() is kept; the Uri object itself is not stored.
     */
    public Request(Uri uri) {
        this(uri.toString());
    }

    public Request(Uri uri, String referer) {
        this(uri.toString());
        this.referer = referer;
    }

    public Request(String uri) {
        this.uri = uri;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * setFileName and setDestination both write fileName, so whichever is called last wins.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The networks the download may use, as DownloadInfo's bit mask reads them (1 mobile, 2 Wi-Fi,
     * 4 Bluetooth).
     */
    public void setAllowedNetworkTypes(int allowedNetworkTypes) {
        this.allowedNetworkTypes = allowedNetworkTypes;
    }

    /**
     * Saves the download as name in dir; throws IllegalStateException when dir can't be made.
     */
    public void setDestination(String dir, String name) {
        File directory = new File(dir);
        // An existing folder skips mkdirs; a plain file at that path, or a failed mkdirs, throws.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalStateException("Cannot create the download folder " + dir);
        }
        // Joins folder and name, e.g. dir "/sdcard/Download" and name "a.mp4" give
        // "/sdcard/Download/a.mp4".
        this.fileName = new File(directory, name).getPath();
    }

    ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("uri", uri);
        if (referer != null) {
            values.put("referer", referer);
            values.put("website", referer);
        }
        if (mimeType != null) {
            values.put("mimetype", mimeType);
        }
        if (description != null) {
            // The description is stored under the entity column.
            values.put("entity", description);
        }
        if (fileName != null) {
            values.put("file", fileName);
        }
        if (allowedNetworkTypes != null) {
            values.put("allowed_network_types", allowedNetworkTypes);
        }
        return values;
    }
}
