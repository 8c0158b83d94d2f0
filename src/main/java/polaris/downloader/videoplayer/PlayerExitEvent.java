package polaris.downloader.videoplayer;

/**
 * Posted on the event bus when the video player closes.
 */
public class PlayerExitEvent {
    public final MediaVideoPlayer player;

    public PlayerExitEvent(MediaVideoPlayer player) {
        this.player = player;
    }
}
