/*
 * Store callback that passes each loaded list of download items unchanged to
 * DownloadTaskManager.onItemsUpdated, on the calling thread.
 */
package polaris.downloader.download;

import java.util.ArrayList;

import app.download.db.DownloadStore;

class DownloadListListener implements DownloadStore.ListCallback {
    final DownloadTaskManager manager;

    DownloadListListener(DownloadTaskManager manager) {
        this.manager = manager;
    }

    @Override
    public void onListLoaded(ArrayList<DownloadItemInfo> items) {
        this.manager.onItemsUpdated(items);
    }
}
