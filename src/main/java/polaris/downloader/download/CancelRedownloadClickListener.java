/*
 * Dialog button handler that changes one row's status in the downloads list and asks the adapter
 * to redraw that row.
 */
package polaris.downloader.download;

import android.content.DialogInterface;

class CancelRedownloadClickListener implements DialogInterface.OnClickListener {

    /**
     * The adapter whose items list is searched to find the row.
     */
    final DownloadingListAdapter owner;
    final DownloadItemInfo info;

    CancelRedownloadClickListener(DownloadingListAdapter downloadingListAdapter, DownloadItemInfo downloadItemInfo) {
        this.owner = downloadingListAdapter;
        this.info = downloadItemInfo;
    }

    /**
     * Sets the item's status to 4 and redraws its row. Any exception, such as the item no longer
     * being in the list, is swallowed.
     */
    public void onClick(DialogInterface dialogInterface, int i) {
        try{
            info.mStatus = 4;
            // The position is looked up at click time, since rows may have moved after the dialog
            // opened.
            owner.notifyItemChanged(owner.items.indexOf(info));
        }
        catch(Exception e){

        }
    }

}
