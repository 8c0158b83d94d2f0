/*
 * Forwards each RxJava event to DownloadingListFragment.onStatusEvent for its fragment, casting it
 * to DownloadEvent; any other type throws ClassCastException.
 */
package polaris.downloader.download;

import events.DownloadEvent;
import io.reactivex.functions.Consumer;

class FragmentEventConsumer implements Consumer {

    final DownloadingListFragment fragment;

    FragmentEventConsumer(DownloadingListFragment downloadingListFragment) {
        this.fragment = downloadingListFragment;
    }

    public void accept(Object event) throws Exception {
        DownloadingListFragment.onStatusEvent(this.fragment, (DownloadEvent) event);
    }

}
