/*
 * Immutable holder: all four fields are final and set only by the constructor, which stores its
 * arguments unchecked, so a null url or negative size passes through.
 */
package polaris.downloader.extractor.model;

/**
 * One downloadable stream of a video: its address, MIME type, size in bytes (0 when unknown) and
 * the title a download of it is named after.
 */
public class StreamInfo {
    private final String url;
    private final String mimeType;
    /**
     * Because 0 marks an unknown size, a known empty stream looks the same as an unsized one.
     */
    private final long size;
    private final String displayTitle;

    public StreamInfo(String url, String mimeType, long size, String displayTitle) {
        this.url = url;
        this.mimeType = mimeType;
        this.size = size;
        this.displayTitle = displayTitle;
    }

    public String getUrl() {
        return url;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getSize() {
        return size;
    }

    public String getDisplayTitle() {
        return displayTitle;
    }
}
