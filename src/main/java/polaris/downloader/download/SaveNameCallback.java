/*
 * Handles the save-name dialog. When which is 0, it clears showDialog, stores the typed name as
 * savePath and re-runs startSaveOrDownload, which then goes straight to starting the download.
 */
package polaris.downloader.download;

import polaris.downloader.dialog.DialogHelper;

class SaveNameCallback extends DialogHelper.DialogCallback {

    final DownloadStarter starter;

    SaveNameCallback(DownloadStarter downloadStarter) {
        this.starter = downloadStarter;
    }

    @Override
    public void onTextConfirm(int which, String result) {
        if (which == 0) {
            this.starter.showDialog = false;
            starter.savePath = result;
            DownloadStarter.startSaveOrDownload(this.starter);
        }
    }

}
