/*
 * Coordinates download tasks among the DownloadStore, the live DownloadInfo objects in tasks, and
 * one outer DownloadListener. Most public entry points only post work to ExecutorHub queue 3,
 * which loads rows, builds or reuses a DownloadInfo, and posts the real start or removal to queue
 * 1. Callers therefore return before anything has happened. Status changes come back through
 * onStatusChanged, which converts raw codes, tells the listener and, on success, records
 * statistics and queues follow-up work. init must run first: it wires the store and helpers and
 * queues the restore, whose rows pass through updateItems to be restarted or paused.
 */
package polaris.downloader.download;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import analytics.Analytics;
import listeners.DownloadListener;
import listeners.ItemsListener;
import listeners.ProgressListener;
import listeners.TasksListener;
import polaris.downloader.BrowserApp;
import polaris.downloader.browser.activity.FacebookActivity;
import preferences.AppPreferences;
import app.download.db.DownloadStore;
import utils.BackgroundExecutor;
import polaris.downloader.view.VideoLauncher;
import app.utils.ExecutorHub;

/**
 * Routes events from every DownloadInfo it creates back to the single outer listener, passing
 * itself as all three listener arguments. Task changes are posted to ExecutorHub queues 1 and 3
 * rather than run on the caller's thread.
 */
public class DownloadTaskManager implements DownloadListener, ItemsListener, TasksListener, ProgressListener {
    /**
     * Guards the read-increment-write of the media counters in countMediaType; being static, it
     * covers all instances.
     */
    private static Object LOCK = new Object();

    /**
     * Set in init from DownloadStore.getInstance() and null before that. Only resetTask and
     * queryAllTasks check for null; the other methods use it directly.
     */
    DownloadStore store;
    /**
     * Created in init and handed to every DownloadInfo built here, so all tasks share one network
     * monitor and one set of engine preferences.
     */
    private NetworkMonitor networkMonitor;
    private DownloadPreferences preferences;
    /**
     * Set in init and passed to every DownloadInfo this class creates.
     */
    Context context;
    /**
     * Read only by updateItems. When false, restored pending, running or network-paused rows are
     * written as 194 instead of restarted.
     */
    private boolean autoRetry;
    /**
     * The single outer listener every event is forwarded to. onStatusChanged and onProgressUpdate
     * tolerate null; the other forwarding methods call it directly.
     */
    private DownloadListener listener;
    private FileNameWorker fileWorker;
    /**
     * The name part of the most recently completed download's file path, set in onStatusChanged.
     */
    private String lastFileName;
    /**
     * Not assigned in this class, so it must be set from outside before a status 8 reaches
     * onStatusChanged or countMediaType runs. Both use it without a null check.
     */
    AppPreferences stats;

    /**
     * Keyed by download id; concurrent because entries are put from runnables on ExecutorHub queue
     * 3 while other methods read it from the calling thread.
     */
    Map<Long, DownloadInfo> tasks = new ConcurrentSkipListMap<>();

    final void checkThread() {
        ExecutorHub.getHandler(1).getLooper().getThread().getId();
        Thread.currentThread().getId();
    }

    /**
     * Loads every stored download; RestoreTasksCallback then publishes the list and runs updateItems
     * on it.
     */
    static void restoreTasks(DownloadTaskManager controller) {
        controller.store.queryAllAsync(new RestoreTasksCallback(controller));
    }

    /**
     * Queries every row asynchronously. Which rows are started for the given paths is decided in
     * StartPendingCallback, not here.
     */
    static void startPendingTasks(DownloadTaskManager controller, List<String> paths) {
        controller.store.queryAllAsync(new StartPendingCallback(controller, paths));
    }

    /**
     * Like startPendingTasks, but RestartWaitingCallback picks and restarts the waiting rows.
     */
    static void restartWaitingTasks(DownloadTaskManager controller, List<String> paths) {
        controller.store.queryAllAsync(new RestartWaitingCallback(controller, paths));
    }

    /**
     * A null or empty path is ignored, a missing file is skipped, and the result of delete() is
     * not checked.
     */
    static void deleteFile(DownloadTaskManager controller, String path) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists())
                file.delete();
        }
    }

    /**
     * Builds a fresh DownloadInfo for the id and starts it with notification on; any entry already
     * in tasks for that id is replaced when the start runnable puts the new one.
     */
    static void addTask(DownloadTaskManager controller, long id) {
        controller.checkThread();
        final DownloadInfo info = new DownloadInfo(controller.context, controller.networkMonitor, controller.preferences, controller, controller, controller);
        info.id = id;
        controller.prepareTask(id, info, true);
    }

    /**
     * Returns the row to its starting counters: bytes, failures and time zeroed, total_bytes -1,
     * and the same status 189 that prepareTask writes. Skipped silently while store is still
     * null.
     */
    static void resetTask(DownloadTaskManager controller, long id) {
        ContentValues values = new ContentValues();
        values.put("current_bytes", 0);
        values.put("boost_bytes", 0);
        values.put("website", "");
        values.put("total_bytes", -1);
        values.put("control", 0);
        values.put("status", 189);
        values.put("numfailed", 0);
        values.put("download_time", 0);

        if (controller.store != null)
            controller.store.updateDownloadAsync(id, values, new ResetCompleteListener(controller));
    }

    /**
     * Ids not held in tasks are ignored, and nothing is written to the store here.
     */
    static void cancelTask(DownloadTaskManager controller, long id) {
        final DownloadInfo info = controller.tasks.get(id);
        if (info != null) {
            info.cancel();
        }
    }

    /**
     * Known tasks are cancelled before RemoveDownloadsTask is queued; unknown ids get a
     * DownloadInfo with only the id set, so the removal still has one object per id, in the order
     * of ids.
     */
    static void removeTasks(DownloadTaskManager controller, long[] ids, boolean deleteFile) {
        ArrayList<DownloadInfo> taskList = new ArrayList<>();

        for (int i = 0; i < ids.length; i++) {
            DownloadInfo info = controller.tasks.get(ids[i]);

            if (controller.tasks.containsKey(ids[i])) {
                info = controller.tasks.get(ids[i]);
                info.cancel();
            } else {
                info = new DownloadInfo(controller.context, controller.networkMonitor, controller.preferences, controller, controller, controller);
                info.id = ids[i];
            }

            taskList.add(info);
        }

        // The deleteFile flag and the original ids travel with the list. The removal itself runs
        // later on queue 1.
        ExecutorHub.post(1, new RemoveDownloadsTask(controller, taskList, deleteFile, ids));
    }

    /**
     * Reuses the live DownloadInfo when one exists, so a running task is not duplicated; otherwise
     * creates one holding only its id.
     */
    static void resumeTask(DownloadTaskManager controller, long id, boolean[] flags) {
        DownloadInfo info = controller.tasks.get(id);

        if (controller.tasks.containsKey(id)) {
            info = controller.tasks.get(id);
        } else {
            info = new DownloadInfo(controller.context, controller.networkMonitor, controller.preferences, controller, controller, controller);
            info.id = id;
        }

        // flags pass through unchanged to StartDownloadTask on queue 1.
        ExecutorHub.post(1, new StartDownloadTask(controller, id, info, flags));
    }

    /**
     * Pauses a download: a running task sees control 1, stops and records 194 itself; for any
     * other the row gets 194 here and the listeners are told.
     */
    static void pauseTask(DownloadTaskManager controller, long id) {
        final DownloadInfo info = controller.tasks.get(id);
        if (info != null) {
            // control is written under the info's monitor, the same one
            // HttpDownloadTask.checkNotPausedOrCanceled holds while reading it. A running download
            // sees the request at its next check.
            synchronized (info) {
                info.control = 1;
            }
            if (info.isRunning()) {
                return;
            }
        }
        // Goes through setTaskControl, so the raw 194 is stored asynchronously and reported to the
        // listeners as status 4 with reason 0.
        controller.setTaskControl(id, 194);
    }

    /**
     * A raw status change reported by a DownloadInfo: converted for the listeners.
     */
    void updateStatus(long id, int status) {
        // Example: raw 196 reaches the listeners as status 4 with reason 12.
        onStatusChanged(id, DownloadStatusUtil.toStatus(status), DownloadStatusUtil.toReason(status));
    }

    /**
     * Does nothing for ids not held in tasks.
     */
    static void stopTask(DownloadTaskManager controller, long id) {
        final DownloadInfo info = controller.tasks.get(id);
        if (info != null) {
            // 197 is the raw code that DownloadStatusUtil reports as paused (4) with reason 13.
            info.pause(197);
        }
    }

    /**
     * An id of -1 skips the store load and reset, so info is started as given. For a real id the
     * stored row is set to control 0 and status 189 before the in-memory fields are, so both agree
     * by the time start runs.
     */
    final void prepareTask(long id, DownloadInfo info, boolean doNotify, final boolean... flags) {
        checkThread();
        if (id != -1L) {
            // The stored row is loaded into info before its filePath is read below.
            store.loadDownload(id, info);
            if (info.filePath != null && !info.filePath.isEmpty()) {
                File file = new File(info.filePath);
                // Creates an empty file at the stored path if it is missing; an IOException is
                // only printed and the task still starts.
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            ContentValues contentValues = new ContentValues();
            contentValues.put("control", 0);
            contentValues.put("status", 189);
            store.updateDownload(id, contentValues);

            info.status = 189;
            info.cancelState = 0;
            // Clearing the pause and cancel state, and setting status 189, undo an earlier pause
            // or cancel on a reused info. Otherwise checkNotPausedOrCanceled would stop the new
            // run at once. A leftover status 490 counts as cancelled there too.
            info.clearPause();
            info.control = 0;
        }

        // start is called before the put, so tasks only holds infos that have been started;
        // onItemReady reports isNew true for every id except -1.
        final Runnable runner = new Runnable() {
            @Override
            public void run() {
                info.startIfReady(TaskScheduler.getInstance(), flags);
                tasks.put(id, info);
                if (doNotify) {
                    onItemReady(id != -1L, id, info.toDownloadItemInfo());
                }
            }
        };

        ExecutorHub.post(3, runner);
    }

    /**
     * The callback runs on queue 3's handler; the raw status is stored on the in-memory task if
     * present, then split into status and reason for the listeners.
     */
    public void setTaskControl(long id, int control) {
        // The status stored on info is the one the store reports back in the callback, not the
        // control argument as passed.
        store.updateStatusAsync(id, control, new DownloadStore.StatusCallback() {
            @Override
            public void onStatusUpdated(boolean success, long taskId, int status) {
                DownloadInfo info = DownloadTaskManager.this.tasks.get(taskId);
                if (info != null) {
                    info.status = status;
                }
                int newStatus = DownloadStatusUtil.toStatus(status);
                int reason = DownloadStatusUtil.toReason(status);
                DownloadTaskManager.this.onStatusChanged(taskId, newStatus, reason);
            }
        }, ExecutorHub.getHandler(3));
    }

    /**
     * Always returns true because the start is only queued. It takes two hops: queue 3, then
     * resumeTask posts StartDownloadTask to queue 1.
     */
    public boolean startTask(long id, boolean... flags) {
        ExecutorHub.post(3, new Runnable() {
            @Override
            public void run() {
                resumeTask(DownloadTaskManager.this, id, flags);
            }
        });
        return true;
    }

    /**
     * Only queues, like startTask; the store query happens later from queue 3. The paths reference
     * is captured as given, so later changes to that list by the caller are seen when the task
     * runs.
     */
    public void startPendingTasksAsync(List<String> paths) {
        ExecutorHub.post(3, new Runnable() {
            @Override
            public void run() {
                startPendingTasks(DownloadTaskManager.this, paths);
            }
        });
    }

    /**
     * Only the store is updated here. DownloadInfo objects already in tasks are not touched by
     * this method.
     */
    public void updateFilePath(String oldPath, String newPath) {
        store.updateFilePath(oldPath, newPath);
    }

    /**
     * Must run before any other method, since store, listener and the helpers stay null until
     * here. restoreTasks is queued after store.init so its query sees an initialised store.
     */
    public void init(Context context, DownloadListener listener, boolean autoRetry) {
        BrowserApp.getAppComponent().injectDownloadHandler(this);
        this.context = context;
        this.listener = listener;
        networkMonitor = new NetworkMonitor(context);
        preferences = new DownloadPreferences(context);
        store = DownloadStore.getInstance();
        store.init(context);
        this.autoRetry = autoRetry;

        ExecutorHub.post(3, new Runnable() {
            @Override
            public void run() {
                restoreTasks(DownloadTaskManager.this);
            }
        });

        new Handler(context.getMainLooper()){
            @Override
            public void handleMessage(Message msg){
                super.handleMessage(msg);
                if (fileWorker!=null) fileWorker.wakeUp();
            }
        };
    }

    /**
     * With no listener this returns early, so the stats, media scan and file-name queue below are
     * skipped as well.
     */
    @Override
    public void onStatusChanged(long id, int status, int reason) {
        if (listener == null) {
            return;
        }

        // The listener hears of the change first, so none of the follow-up steps below can hold
        // the report back.
        listener.onStatusChanged(id, status, reason);

        // For ids not held in tasks this falls back to the listener's lookup; info may still be
        // null, and the file-based steps below then do nothing.
        DownloadInfo info = tasks.get(id);
        if (info == null) {
            info = listener.findTask(id);
        }

        // Only status 8 triggers the success analytics, media scan, completion prompt and
        // file-name queue.
        if (status == 8) {
            // The flag is read first, so the preference is written only on the first success.
            if (!stats.hasDownloaded())
                stats.setHasDownloaded(true);

            if (info!=null && info.filePath != null && !info.filePath.isEmpty()) {
                // The media scan runs on BackgroundExecutor, off the thread that reported the
                // status.
                BackgroundExecutor.execute(new MediaScanTask(this, info));
                Analytics.getInstance().logEvent("download_success");
                final DownloadItemInfo item = info.toDownloadItemInfo();
                // Any exception in this block is swallowed, including one caused by a null from
                // FacebookActivity.getInstance(), so the file-name queue below still runs.
                try {
                    Handler handler = FacebookActivity.getInstance().getUiHandler();
                    // Message what 2 carries the finished file path to the activity's UI handler.
                    handler.sendMessage(handler.obtainMessage(2, item.mFilePath));
                    if (BrowserApp.getInstance().getSettings().isDownloadPromptEnabled()) {
                        VideoLauncher.launch(FacebookActivity.getInstance(), false, item);
                    }
                } catch (Exception ignore) {}
            }

            if (info!=null && info.filePath != null && !info.filePath.isEmpty()) {
                // The worker thread is created on the first completed download with a file path
                // and reused afterwards.
                if (fileWorker == null) {
                    fileWorker = new FileNameWorker();
                    fileWorker.start();
                }

                // Example: for /sdcard/Download/clip.mp4 this gives clip.mp4.
                lastFileName = new File(info.filePath).getName();
                fileWorker.enqueue(new PendingFile(id, lastFileName, info));
                try {
                    Bundle params = new Bundle();
                    // For "clip.mp4" this gives ".mp4"; a name without a dot makes substring(-1)
                    // throw, and the catch absorbs it.
                    params.putString("format", lastFileName.substring(lastFileName.lastIndexOf(".")));
                } catch (Exception e) {}
            }
        }

        if (status == 8 && info!=null && info.filePath != null && !info.filePath.isEmpty()) {
            lastFileName = new File(info.filePath).getName();
        }
    }

    /**
     * Progress goes straight to the listener; with no listener it is dropped silently, as in
     * onStatusChanged.
     */
    @Override
    public void onProgressUpdate(long id, long currentBytes, long servedBytes, long totalBytes, long remainingMillis, long bytesPerSecond){
        if (listener == null) {
            return;
        }
        listener.onProgressUpdate(id, currentBytes, servedBytes, totalBytes, remainingMillis, bytesPerSecond);
    }

    class PendingFile {
        public PendingFile(long id, String name, DownloadInfo info) { this.fileName = name; }
        public String fileName;
    }

    /**
     * Handles one pending file at a time: after taking an entry it sets busy and waits until
     * wakeUp clears it, so later entries stay queued in the meantime.
     */
    class FileNameWorker extends Thread {
        private List<PendingFile> queue = new ArrayList<>();

        /**
         * Set by run after it takes an entry and cleared only by wakeUp. While it is true, the
         * loop only waits.
         */
        private boolean busy = false;

        public synchronized void enqueue(PendingFile pendingFile) {
            queue.add(pendingFile);
            // Wakes run if it is waiting on this monitor, so it looks at the new entry.
            notify();
        }

        public synchronized void wakeUp() {
            busy = false;
            notify();
        }

        @Override
        public void run() {
            PendingFile file = null;
            while (!isInterrupted()) {
                if (queue.size() > 0 && !busy) {
                    file = queue.get(0);
                    // Entries with an empty name are rotated to the back instead of dropped, so
                    // the entries behind them can still be taken.
                    if (file == null || file.fileName.isEmpty()) {
                        synchronized (queue) {
                            queue.add(queue.remove(0)); //move the item to the end of the queue
                        }
                        continue;
                    } else {
                        synchronized (queue) {
                            queue.remove(0);
                        }

                        synchronized (this) {
                            busy = true;
                        }

                        // continue loops back; with busy now set, the next pass falls through to
                        // wait.
                        continue;
                    }
                }

                // Sleeps while the queue is empty or busy is set; enqueue and wakeUp notify on
                // this same monitor.
                try {
                    synchronized (this) {
                        wait();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Unlike onStatusChanged, these forwarding methods call listener without a null check, so init
     * must have set it first.
     */
    @Override
    public void onError(long id, int error) {
        listener.onError(id, error);
    }

    @Override
    public void onFinished() {
        listener.onFinished();
    }

    @Override
    public void onItemsUpdated(ArrayList<DownloadItemInfo> items) {
        listener.onItemsUpdated(items);
    }

    @Override
    public void onTasksChanged(boolean removed, long[] ids) {
        listener.onTasksChanged(removed, ids);
    }

    @Override
    public void onItemReady(boolean isNew, long id, DownloadItemInfo item) {
        listener.onItemReady(isNew, id, item);
    }

    /**
     * Always null; onStatusChanged asks the outer listener's findTask instead.
     */
    @Override
    public DownloadInfo findTask(long id) {
        return null;
    }

    /**
     * download_start is logged before the insert is queued, whatever the insert's outcome.
     */
    static void startDownload(final DownloadTaskManager controller, Request request) {
        Analytics.getInstance().logEvent("download_start");
        // DownloadInsertedListener receives the insert's outcome; this method adds nothing to
        // tasks itself.
        controller.store.insertDownloadAsync(request.toContentValues(), new DownloadInsertedListener(controller));
    }

    /**
     * Any type other than "video" or "pic" counts as other; a null mediaType would throw from the
     * string switch.
     */
    static void countMediaType(final DownloadTaskManager manager, String mediaType) {
        synchronized (LOCK) {
            switch (mediaType) {
                case "video":
                    // Example: a stored count of 3 becomes 4. LOCK keeps two concurrent calls from
                    // both reading 3 and both writing 4.
                    int videoCount = manager.stats.getVideoCount();
                    videoCount++;
                    manager.stats.setVideoCount(videoCount);
                    break;
                case "pic":
                    int picCount = manager.stats.getPicCount();
                    picCount++;
                    manager.stats.setPicCount(picCount);
                    break;
                default:
                    int otherCount = manager.stats.getOtherCount();
                    otherCount++;
                    manager.stats.setOtherCount(otherCount);
            }
        }
    }

    /**
     * A null store and any exception from the query are ignored; results are delivered on queue
     * 3's handler.
     */
    static void queryAllTasks(final DownloadTaskManager controller) {
        try {
            if (controller.store != null)
                controller.store.queryAllAsyncOn(new DownloadListListener(controller), ExecutorHub.getHandler(3));
        } catch (Exception ignore) {
        }
    }

    /**
     * firstRestart makes listener.onFinished fire at most once per pass, just before the first restart.
     * Example with autoRetry on: status 2, status 4 with reason 12, status 4 with reason 5 — the
     * first two restart with one onFinished, the third is set to 194. With autoRetry off all three
     * get 194.
     */
    static void updateItems(final DownloadTaskManager controller, ArrayList<DownloadItemInfo> items) {
        int firstRestart = 1;
        for (DownloadItemInfo info : items) {
            int status = info.mStatus;
            // statuses that are restarted when auto-retry is on
            boolean restartable = status == 2 || status == 1
                    || (status == 4 && (info.mReason == 12 || info.mReason == 13));

            if (restartable && controller.autoRetry) {
                if (firstRestart != 0) {
                    controller.listener.onFinished();
                    firstRestart = 0;
                }
                // startTask only queues work, so every restart of this pass is posted to queue 3
                // before any of them runs.
                controller.startTask(info.mId);
                continue;
            }

            // Statuses 1, 2 and 4 that were not restarted above are written as 194; every other
            // status is left as stored.
            if (status == 1 || status == 2 || status == 4) {
                // Written through store.updateStatus directly rather than setTaskControl, so no
                // onStatusChanged is sent for these rows.
                controller.store.updateStatus(info.mId, 194);
            }
        }
    }
}
