/*
 * Drives the playback control strip: a seek bar, played and total time labels, a play/pause
 * button, and 10-second rewind and fast-forward targets. Clicks and seek-bar drags go to the
 * listener, which must really be a VideoPlayerCallbacks, because PlayerControls declares nothing
 * and every use casts it. Through that object the bar reaches the player's video view and the
 * player's controllerBar. A drag sends preview seeks while it moves and one committing seek on
 * release, and the tracking flag covers the whole touch.
 */
package polaris.downloader.videoplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import polaris.downloader.videoplayer.MediaVideoPlayer.VideoPlayerCallbacks;
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R;

public class MediaControllerBar extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private ImageView backImage;
    private View backRl;
    private ImageView fastImage;
    private View fastRl;
    private PlayerControls listener;
    private View playContainer;
    private ImageView playButton;
    private TextView playTimeText;
    private SeekBar progressBar;
    private TextView totalTimeText;
    /**
     * Last progress the user dragged to, or -1 when no drag is waiting to be committed on release.
     */
    private int pendingProgress = -1;
    /**
     * True from touch-down to touch-up on the seek bar, and read through isTracking.
     */
    private boolean tracking = false;

    public interface PlayerControls {
    }

    public boolean isTracking() {
        return this.tracking;
    }

    public void setListener(PlayerControls playerControls) {
        this.listener = playerControls;
    }

    public void setTimes(int position, int duration) {
        this.playTimeText.setText(formatTime(position));
        this.totalTimeText.setText(formatTime(duration));
    }

    public void setPlaying(boolean playing) {
        this.playButton.setImageResource(playing ? R.drawable.ic_ico_stop : R.drawable.ic_ico_play);
    }

    public void setProgress(int progress, int secondaryProgress) {
        // Both values are clamped to 0..100 before they reach the seek bar; for example 130
        // becomes 100 and -5 becomes 0.
        if (progress < 0) {
            progress = 0;
        }else if (progress > 100) {
            progress = 100;
        }

        if (secondaryProgress < 0) {
            secondaryProgress = 0;
        }else if (secondaryProgress > 100) {
            secondaryProgress = 100;
        }
        this.progressBar.setProgress(progress);
        this.progressBar.setSecondaryProgress(secondaryProgress);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_img:
            case R.id.backRl :
                if (this.listener != null) {
                    VideoPlayerCallbacks videoPlayerCallbacks = (VideoPlayerCallbacks) this.listener;
                    int currentPosition = videoPlayerCallbacks.videoPlayer.videoView.getCurrentPosition();
                    // Rewinds by 10,000 ms and clamps at the start: at position 7,000 the target
                    // is -3,000, so the view seeks to 0 and the played label reads 00:00.
                    int target = currentPosition - 10000;
                    if(target<=0){
                        videoPlayerCallbacks.videoPlayer.videoView.seekTo(0);
                        videoPlayerCallbacks.videoPlayer.controllerBar.setTimes(0, videoPlayerCallbacks.videoPlayer.videoView.getDuration());
                    } else {
                        videoPlayerCallbacks.videoPlayer.videoView.seekTo(target);
                        videoPlayerCallbacks.videoPlayer.controllerBar.setTimes(target, videoPlayerCallbacks.videoPlayer.videoView.getDuration());
                    }
                    videoPlayerCallbacks.videoPlayer.updateProgress();
                }
                return;
            case R.id.fast_img:
            case R.id.fastRl :
                if (this.listener != null) {
                    VideoPlayerCallbacks videoPlayerCallbacks = (VideoPlayerCallbacks) this.listener;
                    int currentPosition = videoPlayerCallbacks.videoPlayer.videoView.getCurrentPosition();
                    int duration = videoPlayerCallbacks.videoPlayer.videoView.getDuration();
                    // Fast-forwards by 10,000 ms, clamped to the duration: at 55,000 of 60,000 the
                    // target 65,000 passes the end, so it seeks to 60,000 and both labels show the
                    // total.
                    int target = currentPosition + 10000;
                    if(target>=duration){
                        videoPlayerCallbacks.videoPlayer.videoView.seekTo(duration);
                        videoPlayerCallbacks.videoPlayer.controllerBar.setTimes(duration, videoPlayerCallbacks.videoPlayer.videoView.getDuration());
                    } else {
                        videoPlayerCallbacks.videoPlayer.videoView.seekTo(target);
                        videoPlayerCallbacks.videoPlayer.controllerBar.setTimes(target, videoPlayerCallbacks.videoPlayer.videoView.getDuration());
                    }
                    videoPlayerCallbacks.videoPlayer.updateProgress();
                }
                return;
            case R.id.media_controller_play:
            case R.id.media_controller_play_container:
                if (this.listener != null) {
                    // Toggles playback: a playing video is paused and a stopped one is started,
                    // but in either case nothing happens unless hasVideoUrl reports a URL for the
                    // player.
                    if (((VideoPlayerCallbacks) this.listener).videoPlayer.isPlaying()) {
                        VideoPlayerCallbacks videoPlayerCallbacks = (VideoPlayerCallbacks) this.listener;
                        if (MediaVideoPlayer.hasVideoUrl(videoPlayerCallbacks.videoPlayer)) {
                            videoPlayerCallbacks.videoPlayer.pausePlayback(true);
                            return;
                        }
                        return;
                    }
                    VideoPlayerCallbacks videoPlayerCallbacks = (VideoPlayerCallbacks) this.listener;
                    if (MediaVideoPlayer.hasVideoUrl(videoPlayerCallbacks.videoPlayer)) {
                        videoPlayerCallbacks.videoPlayer.startPlayback(-1);
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user-made changes are forwarded, so progress set through setProgress does not loop
        // back into a seek. The value is sent as a non-final seek and kept for release.
        if (fromUser && this.listener != null) {
            this.pendingProgress = progress;
            ((VideoPlayerCallbacks) this.listener).seekProgress(progress, false);
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
        this.tracking = true;
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        int progress = this.pendingProgress;
        // Commits the last dragged value once, then resets the sentinel; a touch that never
        // changed the value leaves pendingProgress at -1 and sends nothing.
        if (!(progress == -1 || this.listener == null)) {
            ((VideoPlayerCallbacks) this.listener).seekProgress(progress, true);
            this.pendingProgress = -1;
        }
        // The flag clears even when nothing was committed, so isTracking never stays true after a
        // touch ends.
        this.tracking = false;
    }

    public MediaControllerBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews(context);
    }

    public MediaControllerBar(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        initViews(context);
    }

    @SuppressLint("SimpleDateFormat")
    private String formatTime(long millis) {
        // Formats as minutes:seconds, and 0 or negative input shows as 00:00. 75,000 ms gives
        // 01:15, but an hour or more keeps only minutes and seconds, so 3,725,000 ms gives 02:05.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mm:ss");
        // Durations are formatted as offsets from the epoch, not local wall-clock times
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String text = "00:00";
        if (millis > 0) {
            text = simpleDateFormat.format(new Date(millis));
        }
        return text;
    }

    private void initViews(Context context) {
        inflate(context, R.layout.mp_media_controller_new, this);
        this.backImage = findViewById(R.id.back_img);
        this.fastImage = findViewById(R.id.fast_img);
        this.fastRl = findViewById(R.id.fastRl);
        this.backRl = findViewById(R.id.backRl);
        this.playButton = findViewById(R.id.media_controller_play);
        this.progressBar = findViewById(R.id.media_controller_progress);
        this.playTimeText = findViewById(R.id.media_controller_play_time);
        this.totalTimeText = findViewById(R.id.media_controller_total_time);
        this.playContainer = findViewById(R.id.media_controller_play_container);

        this.backImage.setOnClickListener(this);
        this.fastImage.setOnClickListener(this);
        this.fastRl.setOnClickListener(this);
        this.backRl.setOnClickListener(this);
        this.playButton.setOnClickListener(this);
        this.playContainer.setOnClickListener(this);
        this.progressBar.setOnSeekBarChangeListener(this);
        // Sets the starting state: an empty bar, 00:00 on both labels and the play icon. These
        // calls must follow the findViewById lines because they dereference the bound views.
        setProgress(0, 0);
        setTimes(0, 0);
        setPlaying(false);
    }
}
