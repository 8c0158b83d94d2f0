/*
 * Callback from DownloadStore. Once a new download row exists, it registers that row with the task
 * manager under the id the store assigned.
 */
package polaris.downloader.download;

import app.download.db.DownloadStore;

class DownloadInsertedListener implements DownloadStore.InsertCallback {

    final DownloadTaskManager manager;

    DownloadInsertedListener(DownloadTaskManager manager) {
        this.manager = manager;
    }

    /**
     * checkThread runs before the task is added under the newly inserted id.
     */
    public void onInserted(long id) {
        this.manager.checkThread();
        DownloadTaskManager.addTask(this.manager, id);
    }

}
