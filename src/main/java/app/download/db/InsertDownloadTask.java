/*
 * A Runnable that performs one insert through DownloadStore and gives the new row id to an
 * InsertCallback. It calls back directly when DownloadStore.isOnThread returns true, and otherwise
 * posts the call to the handler.
 */
package app.download.db;

import android.content.ContentValues;
import android.os.Handler;

/**
 * Inserts one download on the database thread, then hands the new row id to the callback on the
 * given handler. A failed insert (-1) is not reported.
 */
class InsertDownloadTask implements Runnable {

    private final DownloadStore store;
    private final ContentValues values;
    private final Handler handler;
    private final DownloadStore.InsertCallback callback;

    InsertDownloadTask(DownloadStore store, ContentValues values, Handler handler, DownloadStore.InsertCallback callback) {
        this.store = store;
        this.values = values;
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void run() {
        final long id = store.insertDownload(values);
        // A null callback also ends the task, but only after the insert, so the row is still
        // written when nobody listens.
        if (id == -1 || callback == null) {
            return;
        }
        // When isOnThread is true, onInserted runs synchronously inside run(). Otherwise it runs
        // later, whenever the handler's looper reaches the posted Runnable.
        if (DownloadStore.isOnThread(store, handler)) {
            callback.onInserted(id);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onInserted(id);
                }
            });
        }
    }
}
