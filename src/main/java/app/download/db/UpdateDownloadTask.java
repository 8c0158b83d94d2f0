/*
 * A Runnable that applies one row update through DownloadStore.updateDownload and reports the
 * boolean result, with the row id, to an UpdateCallback. Unlike the insert task, it reports
 * failure too, by passing false.
 */
package app.download.db;

import android.content.ContentValues;
import android.os.Handler;

/**
 * Updates one download row on the database thread, then reports the outcome to the callback, if
 * any, on the given handler.
 */
class UpdateDownloadTask implements Runnable {

    private final DownloadStore store;
    private final long id;
    private final ContentValues values;
    private final Handler handler;
    private final DownloadStore.UpdateCallback callback;

    UpdateDownloadTask(DownloadStore store, long id, ContentValues values, Handler handler, DownloadStore.UpdateCallback callback) {
        this.store = store;
        this.id = id;
        this.values = values;
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void run() {
        final boolean updated = store.updateDownload(id, values);
        // The update still runs when no callback was given; only the report is skipped.
        if (callback == null) {
            return;
        }
        // updated is a final local so that the posted Runnable can capture it. The callback runs
        // inline when isOnThread is true, and otherwise later on the handler.
        if (DownloadStore.isOnThread(store, handler)) {
            callback.onUpdateComplete(updated, id);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onUpdateComplete(updated, id);
                }
            });
        }
    }
}
