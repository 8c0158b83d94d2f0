/*
 * Sets the preferences StorageSettingActivity and StorageSaveCallback use for the download
 * directory.
 */
package polaris.downloader.settings.activity;

import preferences.AppPreferences;

public final class StorageSettingsInjector
{

    public static void injectSettings(StorageSettingActivity instance, AppPreferences appPreferences)
    {
        instance.settings = appPreferences;
    }
}
