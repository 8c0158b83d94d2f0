/*
 * Takes the stored download list from DownloadStore and calls startTask(id, true) once for each
 * matching item, in list order. Items that do not match are left as they are.
 */
package polaris.downloader.download;

import app.download.db.DownloadStore;

import java.util.ArrayList;
import java.util.List;

/**
 * urls is a raw List checked with contains against mUrl. Null means no filter, and an empty list
 * restarts nothing.
 */
class RestartWaitingCallback implements DownloadStore.ListCallback {
    final DownloadTaskManager downloader;
    /**
     * Raw List: contains tests mUrl.equals on each element, so a non-String element never matches,
     * and a null mUrl matches only a null element.
     */
    final List urls;

    RestartWaitingCallback(DownloadTaskManager downloader, List urls) {
        this.downloader = downloader;
        this.urls = urls;
    }

    @Override
    public void onListLoaded(ArrayList<DownloadItemInfo> items) {
        // Restarts items with status 4 and reason 12 or 13; when urls is given, only those it contains
        for (DownloadItemInfo info : items) {
            if (info.mStatus == 4) {
                int reason = info.mReason;
                if ((reason == 12 || reason == 13) && (urls == null || urls.contains(info.mUrl))) {
                    downloader.startTask(info.mId, true);
                }
            }
        }
    }
}
