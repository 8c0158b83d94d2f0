/*
 * Captures the manager and id when built, so the reset can be queued and carried out later on
 * another thread.
 */
package polaris.downloader.download;

/**
 * When run, calls DownloadTaskManager.resetTask for the one stored id.
 */
class ResetDownloadTask implements Runnable {

    final DownloadTaskManager manager;
    final long id;

    ResetDownloadTask(DownloadTaskManager manager, long id) {
        this.manager = manager;
        this.id = id;
    }

    public void run() {
        DownloadTaskManager.resetTask(this.manager, this.id);
    }

}
