/*
 * Runnable that calls prepareTask on the manager for one download id. It passes that download's
 * DownloadInfo, false as the third argument and the shared flags array.
 */
package polaris.downloader.download;

class StartDownloadTask implements Runnable {

    final DownloadTaskManager manager;
    final long downloadId;
    final DownloadInfo info;
    final boolean[] flags;

    StartDownloadTask(DownloadTaskManager manager, long downloadId, DownloadInfo downloadInfo, boolean[] flags) {
        this.manager = manager;
        this.downloadId = downloadId;
        this.info = downloadInfo;
        this.flags = flags;
    }

    public void run() {
        this.manager.prepareTask(this.downloadId, this.info, false, this.flags);
    }

}
