package polaris.downloader.dialog

import android.graphics.drawable.Drawable

/**
 * One choice of a dialog: title is the string resource shown for it, onClick its action.
 */
class DialogOption(drawable: Drawable? = null, resId: Int = 0, val title: Int, val enabled: Boolean = true, private val onClick: () -> Unit) {
    /**
     * Runs the stored action; enabled is not checked here.
     */
    fun performClick() {
        this.onClick()
    }
}
