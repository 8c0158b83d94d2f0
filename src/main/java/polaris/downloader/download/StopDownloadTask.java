package polaris.downloader.download;

/**
 * When run, calls DownloadManager2.refreshTask for the one stored id.
 */
class StopDownloadTask implements Runnable {

    final DownloadManager2 manager;
    final long id;

    StopDownloadTask(DownloadManager2 downloadManager2, long j) {
        this.manager = downloadManager2;
        this.id = j;
    }

    public void run() {
        DownloadManager2.refreshTask(this.manager, this.id);
    }

}
