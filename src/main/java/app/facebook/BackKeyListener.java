package app.facebook;

import android.content.DialogInterface;
import android.view.KeyEvent;

import analytics.Analytics;

class BackKeyListener implements DialogInterface.OnKeyListener {
    BackKeyListener(FacebookVideoParser facebookVideoParser) {
    }

    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        // A repeat count of 0 logs once per press, and returning false keeps the default back
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (keyEvent.getRepeatCount() == 0)) {
            Analytics.getInstance().logEvent("privatevideo_diaglog_back", null);
        }
        return false;
    }
}
