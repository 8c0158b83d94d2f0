/*
 * Captures the manager and request when built, so the request is stored and started later on the
 * thread that runs it.
 */
package polaris.downloader.download;

/**
 * When run, stores the request as a new download through DownloadTaskManager.startDownload.
 */
class StartRequestTask implements Runnable {

    final DownloadTaskManager manager;
    final Request request;

    StartRequestTask(DownloadTaskManager manager, Request request) {
        this.manager = manager;
        this.request = request;
    }

    public void run() {
        DownloadTaskManager.startDownload(this.manager, this.request);
    }
}
