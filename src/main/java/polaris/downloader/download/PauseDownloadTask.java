/*
 * Captures the manager and id when built, so the pause can be queued now and carried out later on
 * another thread.
 */
package polaris.downloader.download;

/**
 * When run, calls DownloadTaskManager.pauseTask for the one stored id.
 */
class PauseDownloadTask implements Runnable {

    final DownloadTaskManager manager;
    final long id;

    PauseDownloadTask(DownloadTaskManager manager, long id) {
        this.manager = manager;
        this.id = id;
    }

    public void run() {
        DownloadTaskManager.pauseTask(this.manager, this.id);
    }

}
