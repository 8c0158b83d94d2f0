package polaris.player.videoplayer.player;

/**
 * The player that plays a video view's media, as its callbacks hand it over.
 */
public interface MediaPlayerHost {

    interface OnPreparedListener {
        void onPrepared(MediaPlayerHost mp);
    }

    interface OnCompletionListener {
        void onCompletion(MediaPlayerHost mp);
    }

    /** what and extra are MediaPlayer's error codes; true when the error was handled. */
    interface OnErrorListener {
        boolean onError(MediaPlayerHost mp, int what, int extra);
    }

    /** what is MediaPlayer's info code, such as 701/702 for buffering start/end. */
    interface OnInfoListener {
        boolean onInfo(MediaPlayerHost mp, int what, int extra);
    }
}
