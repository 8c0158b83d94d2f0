/*
 * Declares a class that takes an Android Preference as a plain constructor parameter.
 */
package polaris.downloader.settings.fragment

import android.preference.Preference

class SummaryUpdater(preference: Preference)
