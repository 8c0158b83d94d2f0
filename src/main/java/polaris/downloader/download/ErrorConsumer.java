package polaris.downloader.download;

import io.reactivex.functions.Consumer;

class ErrorConsumer implements Consumer {

    ErrorConsumer(DownloadingListFragment downloadingListFragment) {
    }

    /**
     * Casts the error to Throwable and does nothing else with it.
     */
    public void accept(Object error) throws Exception {
        Throwable throw2 = (Throwable) error;
    }

}
