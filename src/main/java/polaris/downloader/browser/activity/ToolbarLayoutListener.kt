/*
 * One-shot layout listener that, after the toolbar's next layout, passes the measured
 * toolbar_layout height to the activity as its toolbar offset.
 */
package polaris.downloader.browser.activity

import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R

internal class ToolbarLayoutListener(private val listenerView: View, private val activity: FacebookActivity) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Unregistering before doing the work means the offset is set only once.
        listenerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        FacebookActivity.setToolbarOffset(activity, activity.findViewById<LinearLayout>(R.id.toolbar_layout).height.toFloat())
    }
}
