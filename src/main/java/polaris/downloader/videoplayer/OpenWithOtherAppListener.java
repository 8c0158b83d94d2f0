package polaris.downloader.videoplayer;

import polaris.downloader.dialog.DialogHelper;

/**
 * The play-error dialog's callback: its "open with other app" button (the negative one) offers the
 * video to other players.
 */
class OpenWithOtherAppListener extends DialogHelper.DialogCallback {
    private final MediaVideoPlayer player;

    OpenWithOtherAppListener(MediaVideoPlayer player) {
        this.player = player;
    }

    @Override
    public void onButtonClick(int which) {
        if (which == 1) {
            player.shareVideo(player.videoUrl);
        }
    }
}
