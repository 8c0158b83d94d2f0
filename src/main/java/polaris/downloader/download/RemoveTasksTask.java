package polaris.downloader.download;

/**
 * When run, removes the downloads of the given ids, their files too when withFile is set.
 */
class RemoveTasksTask implements Runnable {

    final DownloadManager2 manager;
    final long[] ids;
    final boolean withFile;

    RemoveTasksTask(DownloadManager2 downloadManager2, long[] ids, boolean withFile) {
        this.manager = downloadManager2;
        this.ids = ids;
        this.withFile = withFile;
    }

    public void run() {
        DownloadManager2.resumeTasks(this.manager, this.ids, this.withFile);
    }
}
