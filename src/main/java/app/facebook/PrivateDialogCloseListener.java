/*
 * Click handler for the private-video dialog's close button; it dismisses the dialog and logs the
 * click.
 */
package app.facebook;

import android.app.AlertDialog;
import android.view.View;

import analytics.Analytics;

class PrivateDialogCloseListener implements View.OnClickListener {
    final AlertDialog dialog;

    /**
     * Only the dialog is stored; the parser argument is not kept.
     */
    PrivateDialogCloseListener(FacebookVideoParser facebookVideoParser, AlertDialog alertDialog) {
        this.dialog = alertDialog;
    }

    public void onClick(View view) {
        this.dialog.dismiss();
        Analytics.getInstance().logEvent("privatevideo_diaglog_x_click", null);
    }
}
