package polaris.downloader.settings.activity;

/**
 * Posted after the breadcrumb is rebuilt; titleBar must already be set.
 */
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
        // 66 scrolls to the right end of the breadcrumb bar
        activity.titleBar.fullScroll(66);
    }
}
