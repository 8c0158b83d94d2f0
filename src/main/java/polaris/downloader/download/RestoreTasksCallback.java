/*
 * Takes the full stored list from DownloadStore and passes the same ArrayList to onItemsUpdated
 * and then to the static updateItems. Listeners therefore see the statuses as loaded, before
 * updateItems acts on them.
 */
package polaris.downloader.download;

import java.util.ArrayList;

import app.download.db.DownloadStore;

/**
 * Publishes the stored list first, then lets updateItems restart tasks or rewrite their statuses.
 */
class RestoreTasksCallback implements DownloadStore.ListCallback {
    final DownloadTaskManager controller;

    RestoreTasksCallback(DownloadTaskManager controller) {
        this.controller = controller;
    }

    @Override
    public void onListLoaded(ArrayList<DownloadItemInfo> items) {
        controller.onItemsUpdated(items);
        DownloadTaskManager.updateItems(controller, items);
    }
}
