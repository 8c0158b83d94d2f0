package polaris.downloader.download;

import java.util.List;

/**
 * When run, starts the pending and paused downloads saved under the given folders.
 */
class StartPendingTask implements Runnable {

    final DownloadManager2 manager;
    final List<String> paths;

    StartPendingTask(DownloadManager2 downloadManager2, List<String> paths) {
        this.manager = downloadManager2;
        this.paths = paths;
    }

    public void run() {
        DownloadManager2.pruneTasks(this.manager, this.paths);
    }
}
