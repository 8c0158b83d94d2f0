/*
 * Sizes the toolbar for the current orientation once the root view has been laid out. It then
 * registers a one-shot listener that reports the resulting toolbar_layout height to the activity
 * as its toolbar offset.
 */
package polaris.downloader.browser.activity

import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import polaris.downloader.utils.AppUtils
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R

internal class ToolbarHeightLayoutListener(private val root: View, private val config: Configuration, private val activity: FacebookActivity) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Removing itself first makes this run once; the layout changes below would otherwise
        // trigger it again on the next layout pass.
        root.viewTreeObserver.removeOnGlobalLayoutListener(this)
        // Portrait uses 56dp and landscape 52dp, both converted to pixels; any other orientation
        // value also gets 52dp.
        val toolbarSize = if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            AppUtils.dpToPx(56.0f)
        } else {
            AppUtils.dpToPx(52.0f)
        }
        activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                toolbarSize)
        activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).minimumHeight = toolbarSize
        val listenerView: View? = activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        if (listenerView != null) {
            listenerView.viewTreeObserver.addOnGlobalLayoutListener(ToolbarLayoutListener(listenerView, activity))
        }
        activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).requestLayout()
    }
}
