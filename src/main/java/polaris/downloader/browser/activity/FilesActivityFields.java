/*
 * Assigns a FilesActivity's userPreferences field from outside that object, so preferences can be
 * supplied after construction.
 */
package polaris.downloader.browser.activity;

import preferences.AppPreferences;

public final class FilesActivityFields {
    public static void setUserPreferences(FilesActivity filesActivity, AppPreferences preferences) {
        filesActivity.userPreferences = preferences;
    }
}
