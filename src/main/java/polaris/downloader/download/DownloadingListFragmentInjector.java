/*
 * Gives a DownloadingListFragment its AppPreferences by writing the fragment's field directly,
 * with no other checks.
 */
package polaris.downloader.download;

import preferences.AppPreferences;

public final class DownloadingListFragmentInjector {
    /**
     * Sets the fragment's package-private preferences field from the injector.
     */
    public static void inject(DownloadingListFragment fragment, AppPreferences preferences) {
        fragment.preferences = preferences;
    }
}
