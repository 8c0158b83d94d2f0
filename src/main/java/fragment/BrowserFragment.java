/*
 * Both fields are public and stay null until the component assigns them.
 */
package fragment;

import android.content.ClipboardManager;

import androidx.fragment.app.Fragment;

import preferences.AppPreferences;

/**
 * Base for fragments that the component fills with the preferences and the clipboard.
 */
public class BrowserFragment extends Fragment {
    public AppPreferences userPreferences;
    public ClipboardManager clipboardManager;
}
