/*
 * Shows the anchor view once its slide-in animation ends. It runs the player's inherited
 * animation-end hook, then sets the anchor VISIBLE, undoing the GONE set by
 * HideAnchorAnimationListener.
 */
package polaris.downloader.videoplayer;

import android.view.View;
import android.view.animation.Animation;

class ShowAnchorAnimationListener implements Animation.AnimationListener {
    final MediaVideoPlayer player;
    ShowAnchorAnimationListener(MediaVideoPlayer player) {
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
        player.anchorView.setVisibility(View.VISIBLE);
    }
}
