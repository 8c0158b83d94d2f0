/*
 * Animates toolbar_layout sliding up out of view, shrinking the activity's toolbar offset to match
 * the part still shown.
 */
package polaris.downloader.browser.activity

import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.LinearLayout
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R

internal class ToolbarTranslateAnimation(private val toolbarHeight: Int, private val activity: FacebookActivity) : Animation() {

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        // With height 56 at time 0.25, translation is 14, the view sits at -14 and the offset is
        // 42; at time 1 the view is fully hidden and the offset is 0.
        val translation = interpolatedTime * toolbarHeight
        activity.findViewById<LinearLayout>(R.id.toolbar_layout).translationY = -translation
        FacebookActivity.setToolbarOffset(activity, toolbarHeight - translation)
    }
}
