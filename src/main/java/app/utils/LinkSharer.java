/*
 * Wraps a link in an ACTION_SEND intent and starts it through the system chooser from the activity
 * given at construction; an empty or null link does nothing.
 */
package app.utils;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Hands a link on to other apps: the "share" choice of the long-press image options.
 */
public class LinkSharer {
    private final Activity activity;

    public LinkSharer(Activity activity) {
        this.activity = activity;
    }

    /**
     * Opens the system chooser with the link as plain text; title, when given, is the subject.
     */
    public void share(String url, String title) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        if (title != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        // A null chooser title leaves the chooser's heading to the platform.
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
