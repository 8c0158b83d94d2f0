/*
 * Wraps the static DownloadTaskManager.queryAllTasks in a Runnable, so the reload runs on
 * whichever thread executes it, with the manager given at construction.
 */
package polaris.downloader.download;

/**
 * When run, reloads every stored download and hands the list to the listeners.
 */
public class LoadDownloadsTask implements Runnable {

    final DownloadTaskManager manager;

    public LoadDownloadsTask(DownloadTaskManager manager) {
        this.manager = manager;
    }

    public void run() {
        DownloadTaskManager.queryAllTasks(this.manager);
    }
}
