package notification;

import listeners.ItemsListener;
import listeners.ProgressListener;
import listeners.StatusListener;
import listeners.TasksListener;

/**
 * A listener registered with DownloadManager.addListener (the downloads list, the status-bar
 * notifier). Its calls arrive on the main thread.
 */
public interface DownloadUpdateListener extends StatusListener, ProgressListener, ItemsListener, TasksListener {
}
