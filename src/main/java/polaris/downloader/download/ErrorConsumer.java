/*
 * RxJava error consumer for the fragment; the fragment argument is not stored either.
 */
package polaris.downloader.download;

import io.reactivex.functions.Consumer;

class ErrorConsumer implements Consumer {

    ErrorConsumer(DownloadingListFragment downloadingListFragment) {
    }

    /**
     * Ignores the error.
     */
    public void accept(Object error) throws Exception {
    }

}
