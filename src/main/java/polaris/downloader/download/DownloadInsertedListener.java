package polaris.downloader.download;

import app.download.db.DownloadStore;

class DownloadInsertedListener implements DownloadStore.InsertCallback {

    final DownloadTaskManager manager;

    DownloadInsertedListener(DownloadTaskManager downloadManager2) {
        this.manager = downloadManager2;
    }

    /**
     * checkThread runs before the task is added under the newly inserted id.
     */
    public void onInserted(long value) {
        this.manager.checkThread();
        DownloadTaskManager.addTask(this.manager, value);
    }

}
