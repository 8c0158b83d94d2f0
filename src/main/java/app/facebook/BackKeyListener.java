package app.facebook;

import android.content.DialogInterface;
import android.view.KeyEvent;

import analytics.Analytics;

class BackKeyListener implements DialogInterface.OnKeyListener {
    BackKeyListener(FacebookVideoParser facebookVideoParser) {
    }

    public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
        // 4 is KeyEvent.KEYCODE_BACK. A repeat count of 0 logs once per press, and returning false
        // keeps the default back handling.
        if ((i == 4) && (keyEvent.getRepeatCount() == 0)) {
            Analytics.getInstance().logEvent("privatevideo_diaglog_back", null);
        }
        return false;
    }
}
