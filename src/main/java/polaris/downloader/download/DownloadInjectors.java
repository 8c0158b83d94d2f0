/*
 * Static setters that hand dependencies into package-private fields. They can reach those fields
 * because they sit in the same package. Each call overwrites the field it sets.
 */
package polaris.downloader.download;

import database.DownloadsModel;
import logging.Logger;
import preferences.AppPreferences;

/**
 * Sets the package-private injected fields of DownloadTaskManager and DownloadStartListener.
 */
public final class DownloadInjectors {
    private DownloadInjectors() {
    }

    public static void injectTaskManager(DownloadTaskManager manager, AppPreferences preferences) {
        // The preferences land in a field named stats.
        manager.stats = preferences;
    }

    public static void injectDownloadsModel(DownloadStartListener listener, DownloadsModel model) {
        listener.downloadsModel = model;
    }

    public static void injectLogger(DownloadStartListener listener, Logger logger) {
        listener.logger = logger;
    }
}
