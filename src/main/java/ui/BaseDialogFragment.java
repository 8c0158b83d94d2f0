package ui;

import androidx.fragment.app.DialogFragment;

/**
 * Base for dialog fragments that the component injects; it sets no field.
 */
public class BaseDialogFragment extends DialogFragment {
}
