package polaris.downloader.download;

/**
 * When run, calls DownloadTaskManager.resetTask for the one stored id.
 */
class ResetDownloadTask implements Runnable {

    final DownloadTaskManager manager;
    final long id;

    ResetDownloadTask(DownloadTaskManager downloadManager2, long j) {
        this.manager = downloadManager2;
        this.id = j;
    }

    public void run() {
        DownloadTaskManager.resetTask(this.manager, this.id);
    }

}
