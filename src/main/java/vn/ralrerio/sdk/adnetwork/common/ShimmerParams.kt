package vn.ralrerio.sdk.adnetwork.common

import android.animation.ValueAnimator
import android.graphics.Color

/**
 * What ShimmerDrawable draws: a linear band moving left to right, a translucent white base with a
 * white highlight in the middle.
 */
class ShimmerParams {
    // 0 left to right, 1 top to bottom, 2 right to left, 3 bottom to top
    var direction: Int = 0
    // 0 linear, 1 radial
    var shape: Int = 0
    /**
     * The alpha is 0x4c of 0xff, so this is white at about 30% opacity.
     */
    var baseColor: Int = 0x4cffffff
    var highlightColor: Int = Color.WHITE
    // a positive fixed size wins over sizeRatio
    var fixedWidth: Int = 0
    var fixedHeight: Int = 0
    var sizeRatio: Float = 1f
    var inverted: Boolean = false
    var translucent: Boolean = true
    var autoStart: Boolean = true
    var repeatCount: Int = ValueAnimator.INFINITE
    var repeatMode: Int = ValueAnimator.RESTART
    var duration: Long = 1000L
    var repeatDelay: Long = 0L
    var startDelay: Long = 0L

    // base, highlight in the middle, base again
    val colors: IntArray
        get() = intArrayOf(baseColor, highlightColor, highlightColor, baseColor)

    /**
     * Pairs with colors: the band ramps from base at 25% up to the highlight at the middle and
     * back to base at 75%. Each get builds a new array.
     */
    val positions: FloatArray
        get() = floatArrayOf(0.25f, 0.4995f, 0.5005f, 0.75f)
}
