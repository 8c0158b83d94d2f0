package polaris.downloader.download;

import app.download.db.DownloadStore;

class DownloadRemovedListener implements DownloadStore.InsertCallback {

    final DownloadManager2 manager;

    DownloadRemovedListener(DownloadManager2 downloadManager2) {
        this.manager = downloadManager2;
    }

    /**
     * checkThread runs before the task is added under the newly inserted id.
     */
    public void onInserted(long value) {
        this.manager.checkThread();
        DownloadManager2.addTask(this.manager, value);
    }

}
