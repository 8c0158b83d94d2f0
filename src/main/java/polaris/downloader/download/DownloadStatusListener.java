package polaris.downloader.download;

import app.download.db.DownloadStore;

class DownloadStatusListener implements DownloadStore.UpdateCallback {

    final DownloadManager2 manager;

    DownloadStatusListener(DownloadManager2 downloadManager2) {
        this.manager = downloadManager2;
    }

    /**
     * Releases the file for the id before starting the task. The complete flag is not used.
     */
    public void onUpdateComplete(boolean complete, long downloadId) {
        this.manager.engine.resetFilePath(downloadId);
        this.manager.startTask(downloadId);
    }

}
