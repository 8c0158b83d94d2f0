package polaris.downloader.download;

/**
 * When run, calls DownloadManager2.resetTask for the one stored id.
 */
class RemoveDownloadTask implements Runnable {

    final DownloadManager2 manager;
    final long id;

    RemoveDownloadTask(DownloadManager2 downloadManager2, long j) {
        this.manager = downloadManager2;
        this.id = j;
    }

    public void run() {
        DownloadManager2.resetTask(this.manager, this.id);
    }

}
