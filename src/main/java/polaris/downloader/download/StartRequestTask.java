package polaris.downloader.download;

/**
 * When run, stores the request as a new download through DownloadManager2.startDownload.
 */
class StartRequestTask implements Runnable {

    final DownloadManager2 manager;
    final Request request;

    StartRequestTask(DownloadManager2 downloadManager2, Request request) {
        this.manager = downloadManager2;
        this.request = request;
    }

    public void run() {
        DownloadManager2.startDownload(this.manager, this.request);
    }
}
