/*
 * Lazily created, process-wide singleton. getSavePaths builds a new one-element list on each call
 * from DownloadPathUtil.resolveDir, so a caller may change its copy freely.
 */
package settings;

import java.util.ArrayList;
import java.util.List;

import app.utils.DownloadPathUtil;

/**
 * The download settings the engine reads.
 */
public class DownloadSettings {

    private static DownloadSettings instance;

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized DownloadSettings getInstance() {
        if (instance == null) {
            instance = new DownloadSettings();
        }
        return instance;
    }

    /**
     * The folders downloads are saved in: the configured download folder.
     */
    public List<String> getSavePaths() {
        List<String> paths = new ArrayList<>();
        paths.add(DownloadPathUtil.resolveDir(""));
        return paths;
    }
}
