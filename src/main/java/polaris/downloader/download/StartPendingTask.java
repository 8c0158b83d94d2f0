package polaris.downloader.download;

import java.util.List;

/**
 * When run, starts the pending and paused downloads saved under the given folders.
 */
class StartPendingTask implements Runnable {

    final DownloadTaskManager manager;
    final List<String> paths;

    StartPendingTask(DownloadTaskManager downloadManager2, List<String> paths) {
        this.manager = downloadManager2;
        this.paths = paths;
    }

    public void run() {
        DownloadTaskManager.startPendingTasks(this.manager, this.paths);
    }
}
