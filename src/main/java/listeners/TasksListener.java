/*
 * Callbacks for downloads that enter or leave the list, so a list can add or drop rows by id.
 */
package listeners;

import polaris.downloader.download.DownloadItemInfo;

/**
 * onTasksChanged reports removed downloads; onItemReady a download that was added.
 */
public interface TasksListener {
    void onTasksChanged(boolean removed, long[] ids);

    void onItemReady(boolean isNew, long id, DownloadItemInfo item);
}
