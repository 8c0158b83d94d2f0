package polaris.downloader.download;

import java.util.ArrayList;

import app.download.db.DownloadStore;

/**
 * Publishes the stored list first, then lets updateItems restart tasks or rewrite their statuses.
 */
class ItemListCallback implements DownloadStore.ListCallback {
    final DownloadManager2 controller;

    ItemListCallback(DownloadManager2 controllerAux) {
        controller = controllerAux;
    }

    @Override
    public void onListLoaded(ArrayList<DownloadItemInfo> ids) {
        controller.onItemsUpdated(ids);
        DownloadManager2.updateItems(controller, ids);
    }
}
