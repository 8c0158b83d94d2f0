package app.graphics

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint

object GrayscaleFilter {
    @JvmField
    val defaultValue: Int = 0

    // The half-saturated paint is built once at class load and not kept.
    init {
        Paint().apply{
            colorFilter=ColorMatrixColorFilter(ColorMatrix().apply {
                // Saturation 0.5 keeps half the colour; 0 would be fully grey.
                setSaturation(0.5f)
            })
        }
    }
}
