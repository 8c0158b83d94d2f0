package polaris.downloader.dialog

import android.graphics.drawable.Drawable

class DialogOption(drawable: Drawable?, resId: Int, val index: Int, val enabled: Boolean = true, private val onClick: () -> Unit) {
    /**
     * Runs the stored action; enabled is not checked here.
     */
    fun performClick() {
        this.onClick()
    }
}
