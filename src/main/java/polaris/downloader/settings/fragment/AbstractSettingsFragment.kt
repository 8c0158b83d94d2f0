/*
 * Wraps the platform PreferenceFragment so a subclass supplies only an XML resource and then wires
 * preferences by key. onCreate inflates that resource, so the helpers below work only after
 * super.onCreate has run. A checkbox change passes the new Boolean to a callback. A click passes a
 * SummaryUpdater built around the same preference.
 */
package polaris.downloader.settings.fragment

import android.os.Bundle
import android.preference.CheckBoxPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import androidx.annotation.XmlRes

abstract class AbstractSettingsFragment : PreferenceFragment() {

    fun setCheckBoxPreference(
        preference: String,
        checked: Boolean,
        enabled: Boolean = true,
        summary: String? = null,
        onCheckChange: (Boolean) -> Unit
    ) {
        // The key must name a CheckBoxPreference in the inflated XML, or the cast throws.
        val checkBoxPreference = findPreference(preference) as CheckBoxPreference
        checkBoxPreference.isChecked = checked
        checkBoxPreference.isEnabled = enabled
        checkBoxPreference.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { preference, newValue ->
                onCheckChange.invoke(newValue as Boolean)
                // Returning true lets the preference store and show the new checked state; false
                // would veto it.
                true
            }
    }

    fun clickablePreference(
        preference: String,
        enabled: Boolean = true,
        summary: String? = null,
        onClick: () -> Unit) {
        bindPreference(preference, enabled, null) { onClick() }
    }

    protected fun bindPreference(
        preference: String,
        enabled: Boolean,
        summary: String?,
        onClick: (SummaryUpdater) -> Unit) {

        val pref = findPreference(preference)
        pref.isEnabled = enabled
        // A null summary keeps whatever summary the XML declared.
        if (summary != null) {
            pref.summary = summary
        }
        val summaryUpdater = SummaryUpdater(pref)
        pref.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            onClick(summaryUpdater)
            // True marks the click as handled.
            true
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(getPreferenceXml())
    }

    @XmlRes
    protected abstract fun getPreferenceXml (): Int
}
