/*
 * Lays touch controls over a video view. A tap toggles a top anchor view and a bottom controller
 * bar, horizontal swipes seek, and vertical swipes on the right or left third change volume or
 * window brightness. One Handler drives the timing: it repeats a one-second progress refresh while
 * controls show, and it posts delayed messages that hide the controls, the info overlay and the
 * first-use wizard. Hosts call attachHost before controls are shown, then setVideoPath, which
 * resets the prepared flag and calls startPlayback at position 0. Touch-down snapshots volume,
 * brightness and position, and each swipe step applies its total offset from that snapshot.
 */
package polaris.downloader.videoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;
import androidx.core.view.GestureDetectorCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import analytics.Analytics;
import polaris.downloader.BrowserApp;
import polaris.downloader.dialog.DialogHelper;
import polaris.player.videoplayer.player.MediaPlayerHost;
import polaris.player.videoplayer.widget.media.PolarisVideoView;

import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R;

public class MediaVideoPlayer extends FrameLayout {
    private MediaInfoDialog infoDialog;

    /**
     * Package-visible so the hide listeners can set its visibility when their animation ends;
     * showControllerBar and hideControls branch on whether it is VISIBLE.
     */
    MediaControllerBar controllerBar;
    /**
     * Path last passed to setVideoPath; seekByDelta ignores swipes while it is empty, and
     * updateProgress checks its prefix to spot local files.
     */
    String videoUrl;
    private ImageView lockButton;
    private ImageView rotationSwitch;
    /**
     * True while the MP_REFRESH_TIME message should keep re-posting itself; stopProgressUpdates
     * clears it and removes the pending message.
     */
    private boolean progressUpdating = false;
    private boolean autoHideEnabled = true;
    /**
     * Set by hideControls and cleared by showControls; toggleControls reads it on each confirmed
     * single tap.
     */
    private boolean controlsHidden = false;
    /**
     * While locked, volume, brightness and seek swipes are ignored, and showControls shows only
     * the lock button.
     */
    private boolean locked = false;
    private boolean playing = false;
    /**
     * Set in onPrepared and reset in setVideoPath; startPlayback shows the loading panel while it
     * is false.
     */
    private boolean prepared = false;

    enum SwipeOperation{
        None, ChangeVolume, ChangeBrightness, SeekProgress
    }

    /**
     * Chosen once per touch gesture in onScroll and reset to None by endSwipe when the finger
     * lifts.
     */
    private SwipeOperation swipeOperation = SwipeOperation.None;


    private GestureDetectorCompat gestureDetector;

    private int screenHeight;
    private int screenWidth;

    View anchorView;
    private MotionEvent downEvent;
    private Activity activity;
    /**
     * savedPosition, savedVolume and savedBrightness hold the values at touch-down, so each scroll
     * step is computed from the gesture's start rather than accumulated.
     */
    private int savedPosition;
    private int savedVolume;
    private float savedBrightness;
    private VideoPlayerListener listener;

    private ImageView wizardButton;

    PolarisVideoView videoView;
    private ProgressBar loadingPanel;
    private FrameLayout videoHolder;

    /**
     * MP_REFRESH_TIME re-posts itself every 1000 ms while progressUpdating, but redraws the bar
     * only while controls are not hidden.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case CMessage.MP_REFRESH_TIME:
                    if (!controlsHidden) {
                        refreshTimeBar();
                        updateProgress();
                    }
                    if (progressUpdating)
                        handler.sendEmptyMessageDelayed(CMessage.MP_REFRESH_TIME, 1000);
                    break;
                case CMessage.MP_HIDE_CONTROL:
                    hideControls();
                    break;
                case CMessage.MP_HIDE_INFO:
                    hideInfoDialog();
                    break;
                // Fires 3000 ms after startPlayback shows the wizard and does the same as tapping
                // it: hide it, show the controls and turn the wizard off in settings.
                case CMessage.MP_HIDE_WIZARD:
                    wizardButton.setVisibility(GONE);
                    showControls();
                    BrowserApp.getInstance().getSettings().setShowPlayerWizard(false);
                    break;
            }
            return false;
        }
    });

    public MediaVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public MediaVideoPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }


    /**
     * The host's callbacks; setListener only stores the instance.
     */
    public interface VideoPlayerListener {
        boolean inFullscreen();

        void onCompletion();

        void changeFullscreen(boolean isFullscreen);

        void pictureInPicture();

        void onHorizontal(boolean horizontal);

        boolean onError();
    }

    /**
     * The controller bar's listener: it gives the bar this player, and the bar reports seek bar
     * moves through seekProgress.
     */
    abstract static class VideoPlayerCallbacks implements MediaControllerBar.PlayerControls {
        final MediaVideoPlayer videoPlayer;

        VideoPlayerCallbacks(MediaVideoPlayer videoPlayer) {
            this.videoPlayer = videoPlayer;
        }

        abstract void onProgressChanged(int percent, boolean fromUser);

        void seekProgress(int percent, boolean fromUser) {
            onProgressChanged(percent, fromUser);
        }
    }

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.mp_lock:
                    toggleLock();
                    break;
                case R.id.media_rotation_switch:
                    toggleOrientation(MediaVideoPlayer.this);
                    break;
            }
        }
    };

    /**
     * Locking hides all controls and unlocking shows them in full; either way a lock or unlock
     * overlay appears for 3000 ms.
     */
    private void toggleLock() {
        locked = !locked;

        updateLockButton();
        if (locked)
            hideControls();
        else
            showControls();
        showOverlayInfo(
                locked ? R.drawable.ic_lock_white_24dp : R.drawable.ic_lock_open_white_24dp,
                getResources()
                        .getString(locked ? R.string.video_player_screen_locked : R.string.video_player_screen_unlocked));
        scheduleInfoHide();
    }

    /**
     * Maps a seek bar percentage to milliseconds: with a 200000 ms duration, 25 gives 50000, shown
     * as 00:50 with the fast-forward icon when that lies ahead of the current position.
     */
    private VideoPlayerCallbacks controllerBarListener = new VideoPlayerCallbacks(this) {
        @Override
        void onProgressChanged(int percent, boolean fromUser) {

            final int position = videoView.getDuration() * percent / 100;
            final boolean forwarding = position > videoView.getCurrentPosition();
            // A change from the user seeks and restarts the 5000 ms auto-hide; any other change
            // cancels the pending auto-hide.
            if (fromUser) {
                videoView.seekTo(position);
                updateProgress();
                refreshTimeBar();
                if (autoHideEnabled) {
                    scheduleAutoHide();
                }
            } else {
                cancelAutoHide();
            }
            // Positions are durations, so format them without the local time zone offset
            SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            showOverlayInfo(
                    forwarding ? R.drawable.ic_fast_forward_white_24dp
                            : R.drawable.ic_fast_rewind_white_24dp, timeFormat.format(new Date(position)));
        }
    };

    private MediaPlayerHost.OnPreparedListener preparedListener = new MediaPlayerHost.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayerHost mp) {
            // Clears the loading panel that startPlayback showed while the video was not yet
            // prepared.
            prepared = true;
            hideLoadingPanel();
        }

    };

    private MediaPlayerHost.OnCompletionListener completionListener = new MediaPlayerHost.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayerHost mp) {
            // Stops the refresh loop and resets the bar to zero progress, zero elapsed of the full
            // duration and the paused state, then shows the controls.
            playing = false;
            stopProgressUpdates();
            cancelAutoHide();
            showControls();
            int duration = videoView.getDuration();
            controllerBar.setProgress(0, 0);
            controllerBar.setTimes(0, duration);
            controllerBar.setPlaying(false);
        }
    };

    GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Each gesture starts by snapshotting volume, brightness and position, which onScroll
            // and endSwipe use as their base.
            recordTouchStart(e);
            return super.onDown(e);
        }

        @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Deltas run from the down event e1, not from the previous step, so they are the total
            // finger travel added to the touch-down snapshot.
            float  deltaY = e2.getY() - e1.getY();
            float  deltaX = e2.getX() - e1.getX();

            int touchStart = (int) e1.getX();

            // The operation is fixed once per gesture. More than 50 px of horizontal travel seeks.
            // More than 50 px of vertical travel changes volume from the right third or brightness
            // from the left third, e.g. with width 1080 a start x above 720 or below 360. The
            // middle third does nothing. Starting an operation stamps the wizard time, which
            // delays the wizard.
            if (swipeOperation == SwipeOperation.None) {
                if (Math.abs(deltaX) > Math.abs(deltaY)) {
                    if (Math.abs(deltaX) > 50) {
                        swipeOperation = SwipeOperation.SeekProgress;
                        BrowserApp.getInstance().getSettings().setPlayerWizardTime(System.currentTimeMillis());
                    }
                } else if (Math.abs(deltaY) > 50) {
                    if (touchStart > getScreenWidth() * 2 / 3) {
                        swipeOperation = SwipeOperation.ChangeVolume;
                        BrowserApp.getInstance().getSettings().setPlayerWizardTime(System.currentTimeMillis());
                    } else if (touchStart < getScreenWidth() / 3) {
                        swipeOperation = SwipeOperation.ChangeBrightness;
                        BrowserApp.getInstance().getSettings().setPlayerWizardTime(System.currentTimeMillis());
                    }

                }

            }
            switch (swipeOperation) {
                case ChangeBrightness:
                    // Y grows downward, so the sign is flipped and swiping up raises brightness or
                    // volume; seeking only previews here and endSwipe commits it.
                    changeBrightness((int) -deltaY);
                    break;
                case ChangeVolume:
                    changeVolume((int) -deltaY);
                    break;
                case SeekProgress:
                    seekByDelta((int) deltaX, false);
                    break;
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    };

    private void showOpenError() {
        String message = getContext().getString(R.string.video_player_open_error);
        // Prefers the host activity for the dialog and falls back to this view's context; the
        // second button runs OpenWithOtherAppListener.
        Context target = activity;
        if (target == null) target = getContext();
        DialogHelper.showConfirmDialog(target,
                null,  message, null, getContext().getString(R.string.video_player_open_with_other),
                new OpenWithOtherAppListener(this));
    }

    private void recordTouchStart(MotionEvent event) {
        savedVolume = ((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
        Context target = activity;
        if (target == null) {
            target = getContext();
        }
        // A screenBrightness of -1 means the window follows the system setting, so the system
        // value on its 0–255 scale is read and divided into 0–1, e.g. 128 gives about 0.5. Without
        // a host, the view's context must be an Activity.
        float brightness = ((Activity) target).getWindow().getAttributes().screenBrightness;
        if (brightness == -1.0f) {
            try {
                brightness = Settings.System.getInt(target.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS)/255f;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                brightness = 0f;
            }
        }

        savedBrightness = brightness;
        savedPosition = videoView.getCurrentPosition();
        // Copied because the detector's event object may be reused; endSwipe recycles the copy.
        downEvent = MotionEvent.obtain(event);
    }

    private int getScreenWidth() {
        return screenWidth;
    }

    static boolean hasVideoUrl(MediaVideoPlayer videoPlayer) {
        return !TextUtils.isEmpty(videoPlayer.videoUrl);
    }

    void changeVolume(int deltaY) {
        if (locked) {
            return;
        }

        int maxVolume = ((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Half the screen height spans the full volume range. With a maximum of 15 and a height of
        // 1920, a 480 px upward swipe adds 480*15/960 = 7 steps, so a saved 5 becomes 12, shown as
        // 12*100/15 = 80%.
        int change = deltaY * maxVolume / (screenHeight / 2);
        int volume = savedVolume + change;
        if (volume < 0) volume = 0;
        if (volume > maxVolume) volume = maxVolume;
        AudioManager manager = ((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE));
        // A failure to set the volume is ignored, and the overlay still shows the computed value.
        try {
            manager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        } catch (Exception e) {
        }
        int icon = volume > 0 ? R.drawable.ic_volume_up_white_24dp : R.drawable.ic_volume_mute_white_24dp;
        int percent = volume * 100 / ((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        showOverlayInfo(icon, Integer.toString(percent) + "%");
        scheduleInfoHide();
    }

    void changeBrightness(int deltaY) {
        if (locked) {
            return;
        }

        // Half the screen height spans the whole 0–1 range: from 0.5, a 240 px upward swipe on a
        // 1920 px screen adds 0.25, giving 75%. Only this window's brightness is set, not the
        // system setting, and the low end is held at 0.004 rather than 0.
        float brightness = savedBrightness + ((float) deltaY / (screenHeight / 2));

        if (brightness <= 0) brightness = 0.004f;
        if (brightness > 1.0f) brightness = 1.0f;

        Context context = activity;

        if (context == null) {
            context = getContext();
        }

        android.view.WindowManager.LayoutParams lp = ((Activity) context).getWindow().getAttributes();
        lp.screenBrightness = brightness;
        (((Activity) context).getWindow()).setAttributes(lp);

        int percent = (int) (brightness * 100);
        showOverlayInfo(R.drawable.ic_brightness_high_white_24dp, Integer.toString(percent) + "%");
        scheduleInfoHide();
    }

    void seekByDelta(final int delta, boolean done) {
        if (TextUtils.isEmpty(videoUrl) || locked) {
            return;
        }
        // Two thirds of the screen width spans the whole duration. With width 1080 and a 200000 ms
        // video, 180 px maps to 180/720 of it, 50000 ms, which is added to the touch-down position
        // and clamped to 0..duration.
        int deltaInTime = (int) (delta / (screenWidth * 2.0f / 3) * videoView.getDuration());
        int pos = savedPosition + deltaInTime;
        if (pos < 0) {
            pos = 0;
        }
        if (pos > videoView.getDuration()) {
            pos = videoView.getDuration();
        }
        // While the finger moves (done false) only the target time is shown; endSwipe passes true
        // to seek once on release.
        if (done) {
            videoView.seekTo(pos);
            refreshTimeBar();
            updateProgress();
        }
        // Positions are durations, so format them without the local time zone offset
        SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        showOverlayInfo(delta > 0 ? R.drawable.ic_fast_forward_white_24dp
                : R.drawable.ic_fast_rewind_white_24dp, timeFormat.format(new Date(pos)));
        scheduleInfoHide();
    }

    private void hideInfoDialog() {
        infoDialog.setVisibility(INVISIBLE);
    }

    /**
     * If the bar is already visible, only its play state, progress and times are refreshed;
     * otherwise the anchor slides in from the top and the bar from the bottom.
     */
    private void showControllerBar() {
        controllerBar.setPlaying(playing);
        updateProgress();
        refreshTimeBar();

        if (controllerBar.getVisibility() == View.VISIBLE) {
            return;
        }

        if (controllerBar.getVisibility() != View.VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(getContext(),
                    R.anim.mp_anim_enter_from_top);
            anim.setAnimationListener(new ShowAnchorAnimationListener(this));
            anchorView.clearAnimation();
            anchorView.startAnimation(anim);
        }
        Animation anim = AnimationUtils.loadAnimation(getContext(),
                R.anim.mp_anim_enter_from_bottom);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                superOnAnimationEnd();
                // The bar becomes VISIBLE only when its animation ends, so a call during the
                // animation still sees it hidden and restarts both animations.
                controllerBar.setVisibility(View.VISIBLE);
            }
        });
        controllerBar.clearAnimation();
        controllerBar.startAnimation(anim);
    }

    /**
     * When locked, only the lock button appears and no progress loop starts. When unlocked, the
     * full controls show, and the one-second refresh loop starts if playing. In both cases the
     * 5000 ms auto-hide is reset when enabled.
     */
    private void showControls() {
        controlsHidden = false;
        if (locked) {
            rotationSwitch.setVisibility(View.INVISIBLE);
            lockButton.setVisibility(View.VISIBLE);
        } else {
            rotationSwitch.setVisibility(View.VISIBLE);

            showControllerBar();

            updateLockButton();
            handler.sendEmptyMessage(CMessage.MP_SHOW_CONTROL);
            if (playing) {
                progressUpdating = true;
                handler.sendEmptyMessage(CMessage.MP_REFRESH_TIME);
            }
        }

        if (autoHideEnabled) {
            handler.removeMessages(CMessage.MP_HIDE_CONTROL);
            handler.sendEmptyMessageDelayed(CMessage.MP_HIDE_CONTROL, 5000);
        }
    }

    /**
     * Shows nothing while the loading panel is visible, so the overlay never covers it; most
     * callers follow with scheduleInfoHide to clear it after 3000 ms.
     */
    private void showOverlayInfo(int id, String info) {
        if (loadingPanel.getVisibility() == VISIBLE) {
            return;
        }
        infoDialog.setVisibility(View.VISIBLE);
        infoDialog.setIconResource(id);
        infoDialog.setText(info);
    }

    private void updateLockButton() {
        if (locked) {
            lockButton.setImageResource(R.drawable.ic_ico_lock_off);
        } else {
            lockButton.setImageResource(R.drawable.ic_ico_lock_on);
        }
        lockButton.setVisibility(View.VISIBLE);
    }

    private void scheduleInfoHide() {
        handler.removeMessages(CMessage.MP_HIDE_INFO);
        handler.sendEmptyMessageDelayed(CMessage.MP_HIDE_INFO, 3000);
    }

    /**
     * Requests the opposite of the current orientation through the host activity, so attachHost
     * must have run; an undefined orientation changes nothing.
     */
    static void toggleOrientation(MediaVideoPlayer videoPlayer) {
        int ori = videoPlayer.getResources().getConfiguration().orientation;
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            videoPlayer.activity.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
            videoPlayer.activity.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Exit animations run only when the bar is visible, and their listeners set the bar INVISIBLE
     * and the anchor GONE at the end. The refresh loop and the pending auto-hide are stopped, so
     * no timed refresh or hide runs while the controls are hidden.
     */
    private void hideControls() {
        rotationSwitch.setVisibility(View.INVISIBLE);
        if(controllerBar.getVisibility() == VISIBLE){
            if (controllerBar.getVisibility() == View.VISIBLE) {
                Animation anim = AnimationUtils.loadAnimation(getContext(),
                        R.anim.mp_anim_exit_from_top);
                anim.setAnimationListener(new HideAnchorAnimationListener(this));
                anchorView.clearAnimation();
                anchorView.startAnimation(anim);
            }

            Animation anim = AnimationUtils.loadAnimation(getContext(),
                    R.anim.mp_anim_exit_from_bottom);
            anim.setAnimationListener(new HideControllerAnimationListener(this));
            controllerBar.clearAnimation();
            controllerBar.startAnimation(anim);
        }
        lockButton.setVisibility(View.INVISIBLE);
        hideInfoDialog();
        controlsHidden = true;
        stopProgressUpdates();
        handler.removeMessages(CMessage.MP_SHOW_CONTROL);
        cancelAutoHide();
    }

    public void cancelAutoHide() {
        handler.removeMessages(CMessage.MP_HIDE_CONTROL);
    }

    private void stopProgressUpdates() {
        progressUpdating = false;
        handler.removeMessages(CMessage.MP_REFRESH_TIME);
    }

    /**
     * Inflates the layout, wires the listeners and hides every overlay, so the first showControls
     * animates the bar in. Screen size is read only here and in updateScreenSize, and every swipe
     * scales by it.
     */
    private void initViews(Context context) {
        inflate(context, R.layout.mp_media_player, this);

        videoHolder = findViewById(R.id.mp_video_holder);
        videoView = findViewById(R.id.mp_video_view);
        lockButton = findViewById(R.id.mp_lock);

        infoDialog = findViewById(R.id.mp_info_dialog);
        wizardButton = findViewById(R.id.mp_wizard);
        controllerBar = findViewById(R.id.mp_media_controller_bar);

        loadingPanel = findViewById(R.id.mp_loading_panel);
        rotationSwitch = findViewById(R.id.media_rotation_switch);

        lockButton.setOnClickListener(clickListener);
        rotationSwitch.setOnClickListener(clickListener);
        controllerBar.setListener(controllerBarListener);
        videoHolder.setOnTouchListener(touchListener);

        gestureDetector = new GestureDetectorCompat(context, gestureListener);
        // A confirmed single tap toggles the controls, so the first tap of a double tap does not
        // toggle them; double taps themselves do nothing.
        gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                toggleControls();
                return false;
            }
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return false;
            }
            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });

        controllerBar.setVisibility(INVISIBLE);
        lockButton.setVisibility(INVISIBLE);
        infoDialog.setVisibility(INVISIBLE);
        wizardButton.setVisibility(INVISIBLE);
        loadingPanel.setVisibility(INVISIBLE);

        updateScreenSize();
    }

    private OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Finger-up ends the swipe before the detector sees the event, and returning true
            // keeps the whole touch stream for this view.
            if (event != null && event.getAction() == MotionEvent.ACTION_UP)
                endSwipe(event);
            gestureDetector.onTouchEvent(event);
            return true;
        }

    };

    /**
     * Commits a seek swipe from the final finger position, frees the copied down event and clears
     * the operation so the next gesture chooses again.
     */
    private void endSwipe(MotionEvent event) {
        if (downEvent != null) {
            float deltaX = event.getX() - downEvent.getX();
            if (swipeOperation == SwipeOperation.SeekProgress) {
                seekByDelta((int) deltaX, true);
            }
            downEvent.recycle();
            downEvent = null;
        }
        swipeOperation = SwipeOperation.None;
    }

    private void toggleControls() {
        if (controlsHidden) {
            showControls();
        } else {
            hideControls();
        }
    }

    final void updateProgress() {
        // Skip while the user is dragging the seek bar.
        if (controllerBar.isTracking())
            return;

        int duration = videoView.getDuration();
        int currentPosition = videoView.getCurrentPosition();
        int buffered = videoView.getBufferPercentage();

        // E.g. 30000 ms of 120000 ms gives 25, and a zero or unknown duration gives 0.
        int progress = duration > 0 ? currentPosition * 100 / duration : 0;
        // Local files show no buffering progress.
        if (videoUrl != null && (videoUrl.startsWith("/") || (videoUrl.startsWith("file://") && !videoUrl.startsWith("file:///android_asset/") && !videoUrl.startsWith("file:///android_res/"))))
            buffered = 0;
        controllerBar.setProgress(progress, buffered);
    }

    private void refreshTimeBar() {
        controllerBar.setTimes(videoView.getCurrentPosition(), videoView.getDuration());
    }

    static class CMessage {
        private static final int MP_REFRESH_TIME = 10;
        private static final int MP_HIDE_CONTROL = 12;
        private static final int MP_HIDE_INFO = 13;
        private static final int MP_HIDE_WIZARD = 14;
        private static final int MP_SHOW_CONTROL = 11;
    }

    public int getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Offers the file to other apps through a chooser. The path becomes a FileProvider content URI
     * with a read grant, and the type comes from the extension: clip.mp4 gives video/mp4, and a
     * name without a dot gives application/octet-stream. Any exception is swallowed, so a failure
     * shows nothing.
     */
    public void shareVideo(String videoPath) {
        try {
            File videoFile = new File(videoPath);
            String shareMessage = getContext().getString(R.string.video_player_view_with);
            Intent shareIntent = new Intent();
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.setAction(Intent.ACTION_VIEW);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareMessage);
            // Needs the activity from attachHost for the provider lookup.
            Uri providerUri = FileProvider.getUriForFile(activity,
                    "videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.fileprovider",
                    videoFile);
            String fileName = videoFile.getName();
            String extension;
            if (fileName == null) {
                extension = null;
            } else {
                int dotIndex = fileName.lastIndexOf(".");
                if (dotIndex >= 0) {
                    extension = fileName.substring(dotIndex);
                } else {
                    extension = "";
                }
            }
            shareIntent.setDataAndType(providerUri,
                    extension.length() > 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1))
                            : "application/octet-stream");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getContext().startActivity(Intent.createChooser(shareIntent, shareMessage));
        } catch (Exception e) {
        }
    }

    /**
     * Stops the refresh loop and the pending auto-hide; passing true shows the controls, which
     * then appear without the refresh loop because playing is now false.
     */
    public void pausePlayback(boolean showingControl) {
        playing = false;
        videoView.pause();
        controllerBar.setPlaying(playing);
        cancelAutoHide();
        stopProgressUpdates();
        if (showingControl) {
            showControls();
        }
    }

    public void seekTo(int position) {
        videoView.seekTo(position);
    }

    /**
     * The anchor is animated together with the controller bar, and the activity is needed for
     * orientation changes and sharing, so this must run before controls are shown. Brightness and
     * dialogs fall back to this view's context.
     */
    public void attachHost(Activity activity, View anchorView) {
        this.activity = activity;
        this.anchorView = anchorView;
    }

    public void setListener(VideoPlayerListener listener) {
        this.listener = listener;
    }

    public void scheduleAutoHide() {
        handler.removeMessages(CMessage.MP_HIDE_CONTROL);
        handler.sendEmptyMessageDelayed(CMessage.MP_HIDE_CONTROL, 5000);
    }

    /**
     * Installs the error and info listeners, seeks when position is 0 or more and starts playback;
     * a negative position plays from wherever the view already is.
     */
    public void startPlayback(int position) {
        videoView.setOnCompletionListener(completionListener);
        videoView.setOnErrorListener(new MediaPlayerHost.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayerHost mp, int what,
                                   int extra) {
                // Errors show the open-with dialog, pause without showing controls and log the
                // error code.
                showOpenError();
                pausePlayback(false);
                Analytics.getInstance().logEvent("video_play_error", "errcode", String.valueOf(what));
                return true;
            }
        });

        videoView.setOnInfoListener(new MediaPlayerHost.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayerHost mp, int what, int extra) {
                switch (what) {
                    case 701: // buffering started
                        showLoadingPanel();
                        break;
                    case 702: // buffering ended
                        hideLoadingPanel();
                        break;
                }
                return false;
            }
        });

        if (position >= 0) {
            videoView.seekTo(position);
        }

        playing = true;
        videoView.start();
        // Before onPrepared the loading panel shows; the overlay is hidden first because
        // showOverlayInfo stays silent while loading is visible.
        if (!prepared) {
            hideInfoDialog();
            loadingPanel.setVisibility(VISIBLE);
        }

        // When the wizard is due it is shown instead of the controls, counted and set to hide
        // after 3000 ms; tapping it or the timeout shows the controls and turns the wizard off.
        if (BrowserApp.getInstance().getSettings().shouldShowPlayerWizard()) {
            wizardButton.setVisibility(VISIBLE);
            BrowserApp.getInstance().getSettings().setPlayerWizardTime(System.currentTimeMillis());
            BrowserApp.getInstance().getSettings().setPlayerWizardCount(BrowserApp.getInstance().getSettings().getPlayerWizardCount() + 1);
            handler.sendEmptyMessageDelayed(CMessage.MP_HIDE_WIZARD, 3000);
            wizardButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.removeMessages(CMessage.MP_HIDE_WIZARD);
                    wizardButton.setVisibility(GONE);
                    showControls();
                    BrowserApp.getInstance().getSettings().setShowPlayerWizard(false);
                }
            });
        } else {
            showControls();
        }

    }

    public void setVideoPath(final String videoPath) {

        if (TextUtils.isEmpty(videoPath)) {
            return;
        }

        videoUrl = videoPath;
        // The new video shows the loading panel until its own onPrepared.
        prepared = false;
        videoView.setOnPreparedListener(preparedListener);
        videoView.setVideoPath(videoPath);

        // Once three showings are counted, the wizard is switched off. Below that, it is
        // re-enabled when more than 259200000 ms have passed since the last stamp, which
        // startPlayback and each swipe gesture set.
        if (BrowserApp.getInstance().getSettings().getPlayerWizardCount() < 3) {
            long pre = BrowserApp.getInstance().getSettings().getPlayerWizardTime();
            long now = System.currentTimeMillis();
            long dur = now - pre;
            // three days
            if (dur > 259200000L) {
                BrowserApp.getInstance().getSettings().setShowPlayerWizard(true);
            }
        } else {
            BrowserApp.getInstance().getSettings().setShowPlayerWizard(false);
        }
        startPlayback(0);
    }

    void showLoadingPanel() {
        hideInfoDialog();
        loadingPanel.setVisibility(View.VISIBLE);
    }

    void hideLoadingPanel() {
        loadingPanel.setVisibility(INVISIBLE);
    }

    /**
     * Gives the listener classes access to the inherited protected View.onAnimationEnd, which they
     * cannot call directly.
     */
    void superOnAnimationEnd() {
        super.onAnimationEnd();
    }

    /**
     * Re-applies the visible controls' state; a visible bar is refreshed without animating again.
     */
    public void refreshLayout() {
        if (controllerBar.getVisibility() == View.VISIBLE)
            showControllerBar();
        if (lockButton.getVisibility() == View.VISIBLE)
            updateLockButton();
    }

    /**
     * Re-reads the top margin from resources so the dimension for the current configuration
     * applies.
     */
    public void adjustInfoDialogMargin() {
        MarginLayoutParams lp = (MarginLayoutParams) infoDialog
                .getLayoutParams();
        lp.topMargin = getContext().getResources().getDimensionPixelSize(
                R.dimen.mp_info_dialog_margin_top);
        infoDialog.setLayoutParams(lp);
    }

    /**
     * Caches the display size that the swipe arithmetic divides by; it must be refreshed when the
     * display size changes.
     */
    public void updateScreenSize() {
        Display display = ((WindowManager) getContext().getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        screenWidth = screenSize.x;
        screenHeight = screenSize.y;
    }


}
