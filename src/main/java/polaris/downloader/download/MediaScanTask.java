/*
 * Reads info.filePath at run time twice: first for the media scan, then for
 * FileUtils.getMediaType, whose result goes to the static countMediaType with the stored manager.
 */
package polaris.downloader.download;

import app.utils.FileUtils;
import app.utils.MediaScanUtils;

/**
 * Runs after a download finished: has the media scanner index the file and counts it by type.
 */
class MediaScanTask implements Runnable {

    final DownloadTaskManager manager;
    final DownloadInfo info;

    MediaScanTask(DownloadTaskManager manager, DownloadInfo info) {
        this.manager = manager;
        this.info = info;
    }

    public void run() {
        MediaScanUtils.scanMediaFile(info.filePath);
        DownloadTaskManager.countMediaType(manager, FileUtils.getMediaType(info.filePath));
    }
}
