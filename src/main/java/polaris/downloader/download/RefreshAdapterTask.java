/*
 * Runnable that re-indexes the adapter's items through indexItems and then calls
 * notifyDataSetChanged, so the list redraws from the new index.
 */
package polaris.downloader.download;

class RefreshAdapterTask implements Runnable {

    final DownloadingListAdapter adapter;

    RefreshAdapterTask(DownloadingListAdapter downloadingListAdapter) {
        this.adapter = downloadingListAdapter;
    }

    public void run() {
        DownloadingListAdapter.indexItems(this.adapter);
        this.adapter.notifyDataSetChanged();
    }

}
