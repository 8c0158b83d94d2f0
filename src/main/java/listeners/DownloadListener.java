package listeners;

import notification.NotificationCallback;
import polaris.downloader.download.DownloadInfo;

/**
 * What the engine (DownloadTaskManager) reports to its owner (DownloadManager).
 */
public interface DownloadListener extends NotificationCallback, CompletionListener {
    DownloadInfo findTask(long id);
}
