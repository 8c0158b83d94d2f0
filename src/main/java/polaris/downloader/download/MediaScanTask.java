package polaris.downloader.download;

import app.utils.FileUtils;
import app.utils.MediaScanUtils;

/**
 * Runs after a download finished: has the media scanner index the file and counts it by type.
 */
class MediaScanTask implements Runnable {

    final DownloadManager2 manager;
    final DownloadInfo info;

    MediaScanTask(DownloadManager2 downloadManager2, DownloadInfo info) {
        this.manager = downloadManager2;
        this.info = info;
    }

    public void run() {
        MediaScanUtils.scanMediaFile(info.filePath);
        DownloadManager2.countMediaType(manager, FileUtils.getMediaType(info.filePath));
    }
}
