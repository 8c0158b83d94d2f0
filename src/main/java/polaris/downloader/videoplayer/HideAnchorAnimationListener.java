/*
 * Hides the anchor view once its slide-out animation ends. It runs the player's inherited
 * animation-end hook, then sets the anchor to GONE, which ShowAnchorAnimationListener reverses on
 * the way in.
 */
package polaris.downloader.videoplayer;

import android.view.View;
import android.view.animation.Animation;

class HideAnchorAnimationListener implements Animation.AnimationListener {
    final MediaVideoPlayer player;

    HideAnchorAnimationListener(MediaVideoPlayer player) {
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
        player.anchorView.setVisibility(View.GONE);
    }
}
