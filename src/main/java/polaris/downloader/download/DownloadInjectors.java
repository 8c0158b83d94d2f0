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

    public static void injectHandler(DownloadTaskManager manager, AppPreferences preferences) {
        manager.stats = preferences;
    }

    public static void injectConfigStore(DownloadStartListener listener, DownloadsModel model) {
        listener.manager = model;
    }

    public static void injectLogger(DownloadStartListener listener, Logger logger) {
        listener.logger = logger;
    }
}
