package polaris.downloader.download;

import app.download.db.DownloadStore;

/**
 * DownloadStore callback for a finished reset update: through the manager's store it clears the
 * download's stored file path, and only afterwards calls startTask for the same downloadId.
 */
class ResetCompleteListener implements DownloadStore.UpdateCallback {

    final DownloadTaskManager manager;

    ResetCompleteListener(DownloadTaskManager manager) {
        this.manager = manager;
    }

    /**
     * Releases the file for the id before starting the task. The complete flag is not used.
     */
    public void onUpdateComplete(boolean complete, long downloadId) {
        this.manager.store.resetFilePath(downloadId);
        this.manager.startTask(downloadId);
    }

}
