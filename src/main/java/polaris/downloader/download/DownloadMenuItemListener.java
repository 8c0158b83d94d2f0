/*
 * Handles the popup menu for one downloaded item. Each menu id runs one action on the item through
 * the owning adapter and then logs a matching analytics event. Rename goes through the adapter's
 * dialog, and play, share and repost use the adapter's context, with repost opening a share dialog
 * on the repost layout. Delete goes through the adapter's confirmDelete.
 */
package polaris.downloader.download;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import analytics.Analytics;
import app.utils.ShareUtils;

import polaris.downloader.BrowserApp;
import polaris.downloader.dialog.DialogHelper;
import polaris.downloader.view.VideoLauncher;

import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R;

class DownloadMenuItemListener implements PopupMenu.OnMenuItemClickListener {

    final DownloadingListAdapter owner;
    final DownloadItemInfo info;

    DownloadMenuItemListener(DownloadingListAdapter downloadingListAdapter, DownloadItemInfo downloadItemInfo) {
        this.owner = downloadingListAdapter;
        this.info = downloadItemInfo;
    }

    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.rename:
                DownloadingListAdapter.showRenameDialog(this.owner, this.info);
                Analytics.getInstance().logEvent("downloads_more_rename_click", null);
                break;

            case R.id.play:
                VideoLauncher.launch(this.owner.context, false, this.info);
                Analytics.getInstance().logEvent("downloads_more_play_click", null);
                break;

            case R.id.share:
                ShareUtils.shareFile(this.owner.context, this.info.mFilePath, null);
                Analytics.getInstance().logEvent("downloads_more_share_click", null);
                break;

            case R.id.repost:
                DialogHelper.showShareDialog(this.owner.context, R.layout.repost_layout, this.info);
                Analytics.getInstance().logEvent("downloads_more_repost_click", null);
                break;

            case R.id.copy:
                // Any exception here is swallowed, which also skips the toast and the analytics
                // event.
                try {
                    ClipboardManager clipboardManager = (ClipboardManager) BrowserApp.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
                    // mWebsite is copied when it is non-empty; otherwise mUrl is copied.
                    if (TextUtils.isEmpty(this.info.mWebsite)) {
                        clipboardManager.setText(this.info.mUrl);
                    } else {
                        clipboardManager.setText(this.info.mWebsite);
                    }
                    Toast.makeText(owner.context, owner.context.getString(R.string.link), Toast.LENGTH_LONG).show();
                    Analytics.getInstance().logEvent("downloads_more_copylink_click", null);
                } catch (Exception e) {

                }
                break;

            // Deletion is handed to owner.confirmDelete with the item's id.
            case R.id.delete_file:
                owner.confirmDelete(this.owner.context, this.info.mId);
                Analytics.getInstance().logEvent("downloads_more_delete_click", null);
                break;
        }
        // Returns false for every item, including ids that match no case and do nothing.
        return false;
    }

}
