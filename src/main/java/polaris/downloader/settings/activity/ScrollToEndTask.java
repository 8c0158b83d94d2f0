/*
 * Scrolls LocationSelectionActivity's breadcrumb bar to its right end so the crumb of the current,
 * deepest folder is visible.
 */
package polaris.downloader.settings.activity;

import android.view.View;

class ScrollToEndTask implements Runnable
{

    final LocationSelectionActivity activity;

    ScrollToEndTask(LocationSelectionActivity activity)
    {
        this.activity = activity;

    }

    @Override
    public void run()
    {
        activity.titleBar.fullScroll(View.FOCUS_RIGHT);
    }
}
