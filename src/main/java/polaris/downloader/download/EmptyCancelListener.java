/*
 * Dialog cancel listener that does nothing; the adapter argument is accepted and not kept.
 */
package polaris.downloader.download;

import android.content.DialogInterface;

class EmptyCancelListener implements DialogInterface.OnCancelListener {

    EmptyCancelListener(DownloadingListAdapter downloadingListAdapter) {
    }

    @Override
    public void onCancel(DialogInterface dialog) {

    }

}
