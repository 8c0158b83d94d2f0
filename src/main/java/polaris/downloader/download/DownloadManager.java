/*
 * A lazily created singleton sits between callers and the download engine. Start, restart, pause
 * and remove are wrapped in task objects and posted to ExecutorHub slot 3, while resumeDownload
 * calls taskManager directly. taskManager.init receives this object as its listener, so engine
 * callbacks arrive here and are re-posted to slot 0. There they update the id-keyed item map and
 * then fan out to every registered listener under listenerLock. init has to run before callbacks
 * that read context, and the map only holds what onItemsUpdated and onItemReady put in it.
 */
package polaris.downloader.download;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.inject.Inject;

import listeners.DownloadListener;
import notification.DownloadUpdateListener;
import preferences.AppPreferences;
import settings.DownloadSettings;
import settings.SettingsListener;
import utils.CallbackList;
import app.utils.ExecutorHub;
import app.utils.FileUtils;
import app.utils.MediaScanUtils;

import polaris.downloader.BrowserApp;
import polaris.downloader.browser.activity.FacebookActivity;

import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R;

/**
 * Front for all downloads. It hands work to taskManager, keeps the known items in memory by id,
 * and passes engine callbacks on to the registered DownloadUpdateListener listeners.
 */
public class DownloadManager implements DownloadListener, SettingsListener.Callback {

    /**
     * Registered listeners; every add, remove and iteration holds listenerLock, and each iteration
     * is bracketed by begin and end.
     */
    private CallbackList<DownloadUpdateListener> listeners = new CallbackList<>();
    private static DownloadManager instance = null;
    /**
     * Public, so other classes such as RenameFileCallback reach the engine directly through
     * getInstance().taskManager.
     */
    public DownloadTaskManager taskManager = new DownloadTaskManager();
    private Context context;
    /**
     * Cache of known items by id, rebuilt by onItemsUpdated and extended by onItemReady; the
     * skip-list map keeps ids in ascending order and allows concurrent reads.
     */
    private Map<Long, DownloadItemInfo> downloadItems = new ConcurrentSkipListMap<>();

    @Inject
    AppPreferences preferences;

    /**
     * Zero-length array used only as the monitor for listener access.
     */
    private byte[] listenerLock = new byte[0];

    /**
     * Injection runs inside the constructor, so preferences is set before getInstance hands out
     * the instance.
     */
    private DownloadManager() {
        BrowserApp.getAppComponent().injectDownloadFragment(this);
    }

    /**
     * The instance is created on the first call, and that same one is returned after that.
     */
    public static DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public void addListener(final DownloadUpdateListener listener) {
        if (listener != null) {
            synchronized (listenerLock) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(final DownloadUpdateListener listener) {
        if (listener != null) {
            synchronized (listenerLock) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Marks the stats as started the first time, posts the request to slot 3, then sends message 1
     * to the activity's UI handler 50 ms later. Any exception in these steps is swallowed, so the
     * method returns true whether or not the request was posted.
     */
    public boolean startDownload(Request request) {

        try {
            if (!taskManager.stats.isStarted()) {
                taskManager.stats.setStarted(true);
            }

            ExecutorHub.post(3, new StartRequestTask(taskManager, request));

            Handler handler = FacebookActivity.getInstance().getUiHandler();
            handler.sendEmptyMessageDelayed(1, 50);
        } catch (Exception e) {
        }

        return true;
    }

    public boolean restartDownload(long id) {
        ExecutorHub.post(3, new ResetDownloadTask(taskManager, id));
        return true;
    }

    public boolean pauseDownload(long id) {
        ExecutorHub.post(3, new PauseDownloadTask(taskManager, id));
        return true;
    }

    /**
     * Unlike the other commands, this calls taskManager on the caller's thread instead of posting
     * to slot 3.
     */
    public boolean resumeDownload(long id) {
        taskManager.startTask(id);
        return true;
    }

    /**
     * withFile is passed through to RemoveTasksTask; onItemsUpdated calls this with false for
     * items whose file is gone.
     */
    public boolean removeTasks(long[] ids, boolean withFile) {
        ExecutorHub.post(3, new RemoveTasksTask(taskManager, ids, withFile));
        return true;
    }

    /**
     * Returns the cached item, or null for an id not in the map.
     */
    public DownloadItemInfo findDownloadItem(long id) {
        if (downloadItems.containsKey(id)) {
            return downloadItems.get(id);
        }
        return null;
    }

    /**
     * Builds a fresh DownloadInfo carrying only the cached item's file path and the id, or returns
     * null for an unknown id; no other field of the item is copied into it.
     */
    @Override
    public DownloadInfo findTask(long id) {
        DownloadInfo info = null;
        DownloadItemInfo itemInfo = downloadItems.get(id);
        if (itemInfo != null) {
            info = new DownloadInfo(context, null, null, null, null, this);
            info.filePath = itemInfo.mFilePath;
            info.id = id;
        }
        return info;
    }

    /**
     * Updates the cached item's status and reason on slot 0 and then notifies listeners. A
     * callback for an id missing from the map is dropped, and listeners never hear of it.
     */
    @Override
    public void onStatusChanged(final long id, final int status, final int reason) {

        ExecutorHub.post(0, new Runnable() {
            @Override
            public void run() {
                DownloadItemInfo itemInfo = downloadItems.get(id);
                if (itemInfo != null) {
                    itemInfo.mStatus = status;
                    itemInfo.mReason = reason;

                    synchronized (listenerLock) {
                        // The finally block makes end always pair with begin, even when a listener
                        // throws.
                        listeners.begin();
                        try {
                            Iterator<DownloadUpdateListener> iterator = listeners.iterator();
                            while (iterator.hasNext()) {
                                DownloadUpdateListener callback = iterator.next();
                                if (callback != null) {
                                    callback.onStatusChanged(id, status, reason);
                                }
                            }
                        } finally {
                            listeners.end();
                        }
                    }

                    // if download succeeds, count it and scan the file
                    if (status == 8) {
                        String type = FileUtils.getMediaType(itemInfo.mFilePath);

                        // Video and pic files both raise the helper's counter and the stored
                        // download count by one. The preload runs only when the stored count lands
                        // on exactly 3, for example going from 2 to 3, and not on later downloads.
                        // Other types are not counted but are still scanned below.
                        if (type.equals("video")) {
                            DownloadHelper downloadHelper = DownloadHelper.from(FacebookActivity.getInstance());
                            downloadHelper.counter.setCount(downloadHelper.counter.getCount() + 1);
                            preferences.setDownloadCount(preferences.getDownloadCount() + 1);

                            if (preferences.getDownloadCount() == 3) {
                                FacebookActivity.helper.preloadTabInterstitial(BrowserApp.getInstance());
                            }
                        } else {
                            if (type.equals("pic")) {
                                DownloadHelper downloadHelper = DownloadHelper.from(FacebookActivity.getInstance());
                                downloadHelper.counter.setCount(downloadHelper.counter.getCount() + 1);
                                preferences.setDownloadCount(preferences.getDownloadCount() + 1);

                                if (preferences.getDownloadCount() == 3) {
                                    FacebookActivity.helper.preloadTabInterstitial(BrowserApp.getInstance());
                                }
                            }
                        }

                        MediaScanUtils.scanMediaFile(itemInfo.mFilePath);
                    }
                }
            }
        });
    }

    /**
     * Stores current, boosted and total bytes in the cached item; the two speeds are not stored
     * and only reach the listeners.
     */
    @Override
    public void onProgressUpdate(final long id, final long currentBytes, final long boostedBytes, final long totalBytes, final long currentSpeed, final long averageSpeed) {
        ExecutorHub.post(0, new Runnable() {
            @Override
            public void run() {
                DownloadItemInfo itemInfo = downloadItems.get(id);
                if (itemInfo != null) {
                    itemInfo.mCurrentBytes = currentBytes;
                    itemInfo.mBoostedBytes = boostedBytes;
                    itemInfo.mTotalBytes = totalBytes;

                    synchronized (listenerLock) {
                        listeners.begin();
                        try {
                            Iterator<DownloadUpdateListener> iterator = listeners.iterator();
                            while (iterator.hasNext()) {
                                DownloadUpdateListener callback = iterator.next();
                                if (callback != null) {
                                    callback.onProgressUpdate(id, currentBytes, boostedBytes, totalBytes, currentSpeed, averageSpeed);
                                }
                            }
                        } finally {
                            listeners.end();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onClose() {

    }

    /**
     * This and onReloadRequested pass null to restartWaitingTasks. refreshTasksFromCache passes the
     * configured save paths instead.
     */
    @Override
    public void refreshTasks() {
        DownloadTaskManager.restartWaitingTasks(taskManager, null);
    }

    /**
     * Only records continuingState on the cached item, which isResumable later reads; listeners
     * are not notified.
     */
    @Override
    public void onError(final long id, final int continuingState) {
        ExecutorHub.post(0, new Runnable() {
            @Override
            public void run() {
                DownloadItemInfo itemInfo = downloadItems.get(id);
                if (itemInfo != null) {
                    itemInfo.mContinuingState = continuingState;
                }
            }
        });
    }

    /**
     * Shows the auto-start hint toast on slot 0, using the context set by init.
     */
    @Override
    public void onFinished() {
        ExecutorHub.post(0, new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, R.string.s_download_text_auto_start_hint,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Replaces the whole map on slot 0. A null or empty list leaves it empty, and an item whose
     * file no longer exists is left out while its task removal is posted with withFile false.
     * Listeners still receive the original list: with items 1 and 2 where only file 1 exists, the
     * map holds 1 while listeners get both.
     */
    @Override
    public void onItemsUpdated(final ArrayList<DownloadItemInfo> items) {
        ExecutorHub.post(0, new Runnable() {
            @Override
            public void run() {
                downloadItems.clear();

                if (items != null && items.size() != 0) {
                    for (DownloadItemInfo item :
                            items) {
                        if ((new File(item.mFilePath)).exists()) {
                            downloadItems.put(item.mId, item);
                        } else {
                            removeTasks(new long[]{item.mId}, false);
                        }
                    }
                }

                synchronized (listenerLock) {
                    listeners.begin();
                    try {
                        Iterator<DownloadUpdateListener> iterator = listeners.iterator();
                        while (iterator.hasNext()) {
                            DownloadUpdateListener callback = iterator.next();
                            if (callback != null) {
                                callback.onItemsUpdated(items);
                            }
                        }
                    } finally {
                        listeners.end();
                    }
                }
            }
        });
    }

    @Override
    public void refreshTasksFromCache() {
        DownloadTaskManager.restartWaitingTasks(taskManager, DownloadSettings.getInstance().getSavePaths());
    }

    /**
     * Posts a StartPendingTask with the configured save paths to slot 3.
     */
    @Override
    public void startPendingTasks() {
        ExecutorHub.post(3, new StartPendingTask(taskManager, DownloadSettings.getInstance().getSavePaths()));
    }

    /**
     * Drops each listed id from the map, ignoring ids not present, then passes removeFile and the
     * same ids to every listener.
     */
    @Override
    public void onTasksChanged(boolean removeFile, final long[] ids) {
        ExecutorHub.post(0, new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < ids.length; i++) {
                    if (downloadItems.get(ids[i]) != null) {
                        downloadItems.remove(ids[i]);
                    }
                }

                synchronized (listenerLock) {
                    listeners.begin();
                    try {
                        Iterator<DownloadUpdateListener> iterator = listeners.iterator();
                        while (iterator.hasNext()) {
                            DownloadUpdateListener callback = iterator.next();
                            if (callback != null) {
                                callback.onTasksChanged(removeFile, ids);
                            }
                        }
                    } finally {
                        listeners.end();
                    }
                }
            }
        });
    }

    @Override
    public void onReloadRequested() {
        DownloadTaskManager.restartWaitingTasks(taskManager, null);
    }

    /**
     * An id already in the map is ignored outright: the stored item is not replaced and listeners
     * are not told again. isNew is only forwarded to them.
     */
    @Override
    public void onItemReady(boolean isNew, final long id, final DownloadItemInfo downloadItemInfo) {
        ExecutorHub.post(0, new Runnable() {
            @Override
            public void run() {
                if (downloadItems.containsKey(id)) return;
                downloadItems.put(id, downloadItemInfo);

                synchronized (listenerLock) {
                    listeners.begin();
                    try {
                        Iterator<DownloadUpdateListener> iterator = listeners.iterator();
                        while (iterator.hasNext()) {
                            DownloadUpdateListener callback = iterator.next();
                            if (callback != null) {
                                callback.onItemReady(isNew, id, downloadItemInfo);
                            }
                        }
                    } finally {
                        listeners.end();
                    }
                }
            }
        });
    }

    /**
     * context stays null until this line. findTask and onFinished read it, so init
     * must come before they are used.
     */
    public void init(Context context) {
        // Registers this object with taskManager, so engine callbacks come back to this class.
        taskManager.init(context, this, false);
        this.context = context;
        // The status-bar notifications follow every download.
        addListener(new notification.DownloadNotifier());
    }

    /**
     * An unknown id or a continuingState of -1 gives false. States 2 and 3 give true, as does a
     * download with 0 current bytes and a total of -1. Otherwise a known total above zero decides:
     * state 0 with total 1000 gives true, while state 0 with total -1 and 500 bytes read gives
     * false.
     */
    public boolean isResumable(long id) {
        boolean result = false;
        if (downloadItems.containsKey(id)) {
            DownloadItemInfo itemInfo = downloadItems.get(id);
            if (itemInfo.mContinuingState != -1) {
                if (itemInfo.mContinuingState == 2 ||
                        itemInfo.mContinuingState == 3 ||
                        itemInfo.mCurrentBytes == 0 && itemInfo.mTotalBytes == -1) {
                    result = true;
                } else if (itemInfo.mTotalBytes > 0) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Reads the injected preferences, so it relies on the constructor's injection having set them.
     */
    public boolean hasAvailableStorage() {
        return preferences.hasSpace();
    }
}
