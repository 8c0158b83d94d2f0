package polaris.downloader.dialog;

import io.reactivex.Scheduler;

/**
 * Lets code outside the dialog's package set its request and error options.
 */
public final class ImageDownloadDialogFields {
    public static void setErrorOptions(ImageDownloadDialog instance, Scheduler scheduler) {
        instance.errorOptions = scheduler;
    }

    public static void setRequestOptions(ImageDownloadDialog instance, Scheduler scheduler) {
        instance.requestOptions = scheduler;
    }
}
