/*
 * Animates toolbar_layout sliding down into view while keeping the activity's toolbar offset equal
 * to the part already shown.
 */
package polaris.downloader.browser.activity

import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.LinearLayout
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R

internal class ToolbarRevealAnimation(private val toolbarHeight: Int, private val activity: FacebookActivity) : Animation() {

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        // With height 56 at time 0.5, translation is 28, the view sits at -28 and the offset is
        // 28; at time 1 the view sits at 0.
        val translation = interpolatedTime * toolbarHeight
        activity.findViewById<LinearLayout>(R.id.toolbar_layout).translationY = translation - toolbarHeight
        FacebookActivity.setToolbarOffset(activity, translation)
    }
}
