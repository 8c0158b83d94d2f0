/*
 * Keeps the preferences and the file store it is given and offers the two proxy calls the web
 * views make; both return without doing anything.
 */
package app.utils;

import android.app.Activity;

import preferences.AppPreferences;
import preferences.FileStore;

/**
 * The web views' proxy handling. The app offers no proxy choice, so pages always load directly and
 * there is no proxy to check for or to apply.
 */
public class ProxyUtils {
    public AppPreferences userPreferences;
    public FileStore fileStore;

    public ProxyUtils(AppPreferences userPreferences, FileStore fileStore) {
        this.userPreferences = userPreferences;
        this.fileStore = fileStore;
    }

    public void checkForProxy(Activity activity) {
    }

    public void updateProxySettings(Activity activity) {
    }
}
