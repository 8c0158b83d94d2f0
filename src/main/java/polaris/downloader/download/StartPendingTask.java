/*
 * Captures the manager and folder list, null meaning every folder, and passes both to the static
 * startPendingTasks when run.
 */
package polaris.downloader.download;

import java.util.List;

/**
 * When run, starts the pending and paused downloads saved under the given folders.
 */
class StartPendingTask implements Runnable {

    final DownloadTaskManager manager;
    final List<String> paths;

    StartPendingTask(DownloadTaskManager manager, List<String> paths) {
        this.manager = manager;
        this.paths = paths;
    }

    public void run() {
        DownloadTaskManager.startPendingTasks(this.manager, this.paths);
    }
}
