package polaris.downloader.download;

/**
 * When run, calls DownloadTaskManager.pauseTask for the one stored id.
 */
class PauseDownloadTask implements Runnable {

    final DownloadTaskManager manager;
    final long id;

    PauseDownloadTask(DownloadTaskManager downloadManager2, long j) {
        this.manager = downloadManager2;
        this.id = j;
    }

    public void run() {
        DownloadTaskManager.pauseTask(this.manager, this.id);
    }

}
