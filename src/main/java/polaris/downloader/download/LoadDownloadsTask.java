package polaris.downloader.download;

/**
 * When run, reloads every stored download and hands the list to the listeners.
 */
public class LoadDownloadsTask implements Runnable {

    final DownloadManager2 manager;

    public LoadDownloadsTask(DownloadManager2 downloadManager2) {
        this.manager = downloadManager2;
    }

    public void run() {
        DownloadManager2.queryAllTasks(this.manager);
    }
}
