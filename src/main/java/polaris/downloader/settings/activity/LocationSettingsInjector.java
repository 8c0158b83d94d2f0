/*
 * Sets the preferences LocationSelectionActivity uses to read and save the download directory.
 */
package polaris.downloader.settings.activity;

import preferences.AppPreferences;

public final class LocationSettingsInjector
{

    public static void injectSettings(LocationSelectionActivity instance, AppPreferences appPreferences)
    {
        instance.settings = appPreferences;
    }
}
