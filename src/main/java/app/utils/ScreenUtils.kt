/*
 * Reads the current display width from the given context's resources, checking for null at every
 * step.
 */
package app.utils

import android.content.Context

object ScreenUtils {

    /** The screen width in pixels; 0 without a context. */
    @JvmStatic
    fun getScreenWidth(context: Context?): Int = context?.resources?.displayMetrics?.widthPixels ?: 0
}
