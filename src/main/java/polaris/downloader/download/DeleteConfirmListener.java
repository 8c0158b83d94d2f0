package polaris.downloader.download;

import android.content.DialogInterface;

/**
 * On confirm, calls pauseDownload with the item id. The adapter argument is not kept.
 */
class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final DownloadItemInfo info;

    DeleteConfirmListener(DownloadingListAdapter adapter, DownloadItemInfo info) {
        this.info = info;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DownloadManager.getInstance().pauseDownload(info.mId);
    }
}
