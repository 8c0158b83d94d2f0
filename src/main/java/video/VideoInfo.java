/*
 * Serves both as one found video, filled in through setters, and as the combined result that
 * of(...) builds, where only the streams and the title are set. of copies each found video into a
 * StreamInfo in list order. isSuccess is true exactly when at least one stream exists.
 */
package video;

import java.util.ArrayList;
import java.util.List;

import polaris.downloader.extractor.model.StreamInfo;

/**
 * A video found on a page. The web client records each one it finds with its address, MIME type,
 * size and title; of(...) makes the tab's sniff result from them, one stream each, named after
 * the first; its type is always 0, which names a download after that title.
 */
public class VideoInfo {
    private String url;
    private String mimeType;
    /**
     * An int, so a size above Integer.MAX_VALUE cannot be held.
     */
    private int size;
    private String title;
    private final List<StreamInfo> streams = new ArrayList<>();

    /**
     * Two found videos A and B give streams A then B and A's title. An empty list gives no
     * streams, a null title and isSuccess false. The result's url, MIME type and size stay unset
     * either way.
     */
    public static VideoInfo of(List<VideoInfo> found) {
        VideoInfo result = new VideoInfo();
        for (VideoInfo video : found) {
            result.streams.add(new StreamInfo(video.url, video.mimeType, video.size, video.title));
        }
        if (!found.isEmpty()) {
            result.title = found.get(0).title;
        }
        return result;
    }

    public boolean isSuccess() {
        return !streams.isEmpty();
    }

    public List<StreamInfo> getStreams() {
        // Returns the live list rather than a copy, so a caller's changes alter this result.
        return streams;
    }

    public int getType() {
        return 0;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
