/*
 * Keeps the ids array itself, not a copy, and passes manager, ids and withFile unchanged to the
 * static removeTasks when run.
 */
package polaris.downloader.download;

/**
 * When run, removes the downloads of the given ids, their files too when withFile is set.
 */
class RemoveTasksTask implements Runnable {

    final DownloadTaskManager manager;
    final long[] ids;
    final boolean withFile;

    RemoveTasksTask(DownloadTaskManager manager, long[] ids, boolean withFile) {
        this.manager = manager;
        this.ids = ids;
        this.withFile = withFile;
    }

    public void run() {
        DownloadTaskManager.removeTasks(this.manager, this.ids, this.withFile);
    }
}
