/*
 * Hands an AppPreferences to a DownloadManager by writing its package-private field directly. The
 * class cannot be instantiated, so the static inject is its only use.
 */
package polaris.downloader.download;

import preferences.AppPreferences;

public final class DownloadManagerInjector {
    private DownloadManagerInjector() {
    }

    /** Sets the manager's package-private preferences field. */
    public static void inject(DownloadManager manager, AppPreferences preferences) {
        manager.preferences = preferences;
    }
}
