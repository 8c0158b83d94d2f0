/*
 * Hides the controller bar once its exit animation ends. It runs the player's inherited
 * animation-end hook, then sets the bar INVISIBLE, the state that the player's show and hide code
 * treat as hidden.
 */
package polaris.downloader.videoplayer;

import android.view.View;
import android.view.animation.Animation;

class HideControllerAnimationListener implements Animation.AnimationListener {
    final MediaVideoPlayer player;
    HideControllerAnimationListener(MediaVideoPlayer player) {
        this.player = player;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        player.superOnAnimationEnd();
        player.controllerBar.setVisibility(View.INVISIBLE);
    }
}
