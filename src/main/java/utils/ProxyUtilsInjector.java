/*
 * Static setters that assign AppPreferences and FileStore straight into ProxyUtils'
 * userPreferences and fileStore fields, replacing whatever they held; the class cannot be
 * instantiated.
 */
package utils;

import app.utils.ProxyUtils;
import preferences.AppPreferences;
import preferences.FileStore;

public final class ProxyUtilsInjector {
    private ProxyUtilsInjector() {
    }

    public static void injectUserPreferences(ProxyUtils proxyUtils, AppPreferences preferences) {
        proxyUtils.userPreferences = preferences;
    }

    public static void injectFileStore(ProxyUtils proxyUtils, FileStore fileStore) {
        proxyUtils.fileStore = fileStore;
    }
}
