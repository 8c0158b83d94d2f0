package polaris.downloader.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.utils.FileUtils;
import polaris.downloader.download.DownloadItemInfo;
import polaris.downloader.ui.GalleryActivity;
import polaris.downloader.videoplayer.VideoPlayerActivity;

/**
 * Opens a finished download: pictures in the gallery, everything else in the video player. The
 * flag tells the player it was opened from a notification.
 */
public final class VideoLauncher {

    private VideoLauncher() {
    }

    public static void launch(Context context, boolean fromNotify, DownloadItemInfo info) {
        if (context == null || info == null) {
            return;
        }
        Intent intent;
        if ("pic".equals(FileUtils.getMediaType(info.getFileName()))) {
            intent = new Intent(context, GalleryActivity.class);
        } else {
            intent = new Intent(context, VideoPlayerActivity.class);
            intent.putExtra("fromNotify", fromNotify);
        }
        intent.putExtra("extra_file", info);
        // A receiver or the application context has no task of its own to start into.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
