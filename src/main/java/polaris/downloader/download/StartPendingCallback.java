/*
 * Takes the stored list from DownloadStore and calls startTask(id) for each match in list order.
 * Items in any other status are skipped before any path check.
 */
package polaris.downloader.download;

import java.util.ArrayList;
import java.util.List;

import app.download.db.DownloadStore;

/**
 * Starts the stored downloads that are pending (1) or paused (4) and whose file lies in one of
 * the given folders; a null list means every folder.
 */
class StartPendingCallback implements DownloadStore.ListCallback {
    final DownloadTaskManager controller;
    final List<String> paths;

    StartPendingCallback(DownloadTaskManager controller, List<String> paths) {
        this.controller = controller;
        this.paths = paths;
    }

    @Override
    public void onListLoaded(ArrayList<DownloadItemInfo> items) {
        for (DownloadItemInfo info : items) {
            if (info.mStatus != 1 && info.mStatus != 4) {
                continue;
            }
            // E.g. paths ["/sdcard/Dl"] starts an item at "/sdcard/Dl/a.mp4" but not one at
            // "/data/b.mp4"; an empty list starts nothing.
            if (paths == null || inPaths(info.mFilePath)) {
                controller.startTask(info.mId);
            }
        }
    }

    private boolean inPaths(String filePath) {
        // An item with no file path never starts when a list is given.
        if (filePath == null) {
            return false;
        }
        for (String path : paths) {
            // Plain string prefix test: "/sdcard/Dl" also matches "/sdcard/Dl2/a.mp4". Null
            // entries are skipped.
            if (path != null && filePath.startsWith(path)) {
                return true;
            }
        }
        return false;
    }
}
