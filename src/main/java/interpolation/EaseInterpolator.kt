/*
 * Eases animation progress along a fixed cubic Bézier curve with control points (0.25, 0.1) and
 * (0.25, 1), shared by every instance.
 */
package interpolation

import android.view.animation.Interpolator
import android.view.animation.PathInterpolator

class EaseInterpolator : Interpolator {
    override fun getInterpolation(input: Float): Float {
        return interpolator.getInterpolation(input)
    }

    companion object {
        // Cubic Bézier easing curve
        private val interpolator = PathInterpolator(0.25f, 0.1f, 0.25f, 1.0f)
    }
}
