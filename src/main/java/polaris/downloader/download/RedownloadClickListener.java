/*
 * Ignores the dialog and which arguments: any click it handles restarts info.mId through the
 * DownloadManager singleton, with mId read when clicked.
 */
package polaris.downloader.download;

import android.content.DialogInterface;

/**
 * The "Redownload" button: restarts the item from zero. The adapter argument is not kept.
 */
class RedownloadClickListener implements DialogInterface.OnClickListener {
    final DownloadItemInfo info;

    RedownloadClickListener(DownloadingListAdapter adapter, DownloadItemInfo info) {
        this.info = info;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DownloadManager.getInstance().restartDownload(info.mId);
    }
}
