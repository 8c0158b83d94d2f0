package polaris.player.videoplayer.widget.media;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

import polaris.player.videoplayer.player.MediaPlayerHost;

/**
 * The player's video surface: the platform VideoView, which plays a file path or an http(s) URL and
 * keeps start and seek requests made before the media is prepared. Its callbacks report this view as
 * the MediaPlayerHost.
 */
public class PolarisVideoView extends VideoView implements MediaPlayerHost {

    public PolarisVideoView(Context context) {
        super(context);
    }

    public PolarisVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PolarisVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnPreparedListener(final MediaPlayerHost.OnPreparedListener listener) {
        super.setOnPreparedListener(listener == null ? null : mp -> listener.onPrepared(this));
    }

    public void setOnCompletionListener(final MediaPlayerHost.OnCompletionListener listener) {
        super.setOnCompletionListener(listener == null ? null : mp -> listener.onCompletion(this));
    }

    public void setOnErrorListener(final MediaPlayerHost.OnErrorListener listener) {
        super.setOnErrorListener(listener == null ? null : (mp, what, extra) -> listener.onError(this, what, extra));
    }

    public void setOnInfoListener(final MediaPlayerHost.OnInfoListener listener) {
        super.setOnInfoListener(listener == null ? null : (mp, what, extra) -> listener.onInfo(this, what, extra));
    }
}
