/*
 * Joins the update and completion callbacks into one type and adds a lookup that gives back a
 * download's info by its id.
 */
package listeners;

import notification.DownloadUpdateListener;
import polaris.downloader.download.DownloadInfo;

/**
 * What the engine (DownloadTaskManager) reports to its owner (DownloadManager).
 */
public interface DownloadListener extends DownloadUpdateListener, CompletionListener {
    DownloadInfo findTask(long id);
}
