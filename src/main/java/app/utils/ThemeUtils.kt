/*
 * Resolves one theme attribute to a colour through a styled-attributes array, which is recycled
 * before the colour is returned.
 */
package app.utils

import android.content.Context

/**
 * Reads colours from the current theme.
 */
object ThemeUtils {

    /** The colour a theme attribute such as colorPrimary resolves to. */
    @JvmStatic
    fun getThemeColor(context: Context, attr: Int): Int {
        val array = context.obtainStyledAttributes(intArrayOf(attr))
        // 0 is returned when the theme doesn't define the attribute.
        val color = array.getColor(0, 0)
        array.recycle()
        return color
    }
}
