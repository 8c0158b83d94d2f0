package polaris.downloader.dialog;

import io.reactivex.Scheduler;

/**
 * Lets code outside the dialog's package set its network and main schedulers.
 */
public final class ImageDownloadDialogFields {
    public static void setMainScheduler(ImageDownloadDialog instance, Scheduler scheduler) {
        instance.mainScheduler = scheduler;
    }

    public static void setNetworkScheduler(ImageDownloadDialog instance, Scheduler scheduler) {
        instance.networkScheduler = scheduler;
    }
}
