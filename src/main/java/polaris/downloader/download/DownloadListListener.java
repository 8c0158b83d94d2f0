package polaris.downloader.download;

import java.util.ArrayList;

import app.download.db.DownloadStore;

/**
 * Passes the list loaded from DownloadStore unchanged to manager.onItemsUpdated.
 */
class DownloadListListener implements DownloadStore.ListCallback {
    final DownloadTaskManager manager;

    DownloadListListener(DownloadTaskManager downloadManager2) {
        this.manager = downloadManager2;
    }

    @Override
    public void onListLoaded(ArrayList<DownloadItemInfo> onListLoaded) {
        this.manager.onItemsUpdated(onListLoaded);
    }
}
