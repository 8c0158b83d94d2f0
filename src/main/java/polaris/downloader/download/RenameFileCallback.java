/*
 * Renames a downloaded file from the rename dialog's text. It then carries the new path to the
 * stored name, the cached item, the task manager and the media scanner before the list redraws.
 */
package polaris.downloader.download;

import java.io.File;

import app.utils.MediaScanUtils;

import polaris.downloader.dialog.DialogHelper;

class RenameFileCallback extends DialogHelper.DialogCallback {

    final DownloadItemInfo info;
    final DownloadingListAdapter owner;
    final String path;


    RenameFileCallback(DownloadingListAdapter downloadingListAdapter, DownloadItemInfo downloadItemInfo, String path) {
        this.owner = downloadingListAdapter;
        this.info = downloadItemInfo;
        this.path = path;
    }

    @Override
    public void onTextConfirm(int which, String result) {
        // Anything other than which 0 with a non-empty result is ignored.
        if (which == 0 && result != null && result.length() != 0) {
            File file = new File(this.path);
            // The new path keeps the old directory: "/a/b/c.mp4" renamed to "d.mp4" becomes
            // "/a/b/d.mp4". A name already taken, or a failed rename, leaves everything as it was.
            String newPath = this.path.substring(0, this.path.lastIndexOf("/") + 1) + result;
            if (new File(newPath).exists() || !file.renameTo(new File(newPath))) {
                return;
            }
            // The new name is saved under the item's id only when the adapter has preferences.
            if (this.owner.prefs != null) {
                this.owner.prefs.edit().putString(String.valueOf(this.info.mId), result).apply();
            }
            this.info.mFilePath = newPath;
            DownloadManager.getInstance().taskManager.updateFilePath(this.path, newPath);
            // Scanning happens only after a successful rename, for the old path and the new one.
            MediaScanUtils.scanMediaFile(this.path);
            MediaScanUtils.scanMediaFile(newPath);
            this.owner.notifyDataSetChanged();
        }

    }

}
