/*
 * Receives the full list of download rows in one call.
 */
package listeners;

import java.util.ArrayList;

import polaris.downloader.download.DownloadItemInfo;

public interface ItemsListener {
    void onItemsUpdated(ArrayList<DownloadItemInfo> items);
}
