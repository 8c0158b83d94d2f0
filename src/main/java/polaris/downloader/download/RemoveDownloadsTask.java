package polaris.downloader.download;

import java.util.ArrayList;

import bus.RxBus;
import events.DownloadEvent;
import app.utils.ExecutorHub;

class RemoveDownloadsTask implements Runnable {

    final boolean deleteFiles;
    final DownloadTaskManager manager;
    final long[] ids;
    final ArrayList<DownloadInfo> list;

    RemoveDownloadsTask(DownloadTaskManager manager, ArrayList<DownloadInfo> tasks, boolean deleteFiles, long[] ids) {
        this.manager = manager;
        this.list = tasks;
        this.deleteFiles = deleteFiles;
        this.ids = ids;
    }

    /**
     * For each listed task this loads the stored row, deletes the files when deleteFiles is set, and
     * then deletes the task. The map removal and onTasksChanged happen later in a separate
     * runnable posted to slot 3, after the event.
     */
    public void run() {
        this.manager.checkThread();
        for (int i = 0; i < list.size(); i++) {
            DownloadInfo task = list.get(i);
            this.manager.store.loadDownload(task.id, task);
            if (deleteFiles) {
                DownloadTaskManager.deleteFile(this.manager, task.filePath);
                // The partial file (download_file) goes too.
                DownloadTaskManager.deleteFile(this.manager, task.fileName);
            }
            this.manager.store.deleteDownload(task.id);
        }
        Runnable removeTasks = new Runnable() {
            public void run() {
                // Removal here uses ids, not list.
                for (int i = 0; i < RemoveDownloadsTask.this.ids.length; i++) {
                    RemoveDownloadsTask.this.manager.tasks.remove(Long.valueOf(RemoveDownloadsTask.this.ids[i]));
                }
                RemoveDownloadsTask.this.manager.onTasksChanged(true, RemoveDownloadsTask.this.ids);
            }
        };
        if (deleteFiles) {
            RxBus.getInstance().post(new DownloadEvent(2));
        }
        ExecutorHub.post(3, removeTasks);
    }

}
