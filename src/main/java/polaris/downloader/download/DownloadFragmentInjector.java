package polaris.downloader.download;

import preferences.AppPreferences;

public final class DownloadFragmentInjector {
    private DownloadFragmentInjector() {
    }

    /** Sets the manager's package-private preferences field. */
    public static void inject(DownloadManager manager, AppPreferences preferences) {
        manager.downloadStats = preferences;
    }
}
