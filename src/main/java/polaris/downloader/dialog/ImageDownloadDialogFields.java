package polaris.downloader.dialog;

import s6.m_2;

/**
 * Lets code outside the dialog's package set its request and error options.
 */
public final class ImageDownloadDialogFields {
    public static void setErrorOptions(ImageDownloadDialog instance, m_2 scheduler) {
        instance.errorOptions = scheduler;
    }

    public static void setRequestOptions(ImageDownloadDialog instance, m_2 scheduler) {
        instance.requestOptions = scheduler;
    }
}
