/*
 * Paints an animated gradient sweep over the drawable's bounds. setConfig stores the parameters,
 * picks the paint's transfer mode, rebuilds the gradient shader through updateShader and replaces
 * the animator, restarting it only if the old one was running. Each animator frame calls
 * invalidateSelf, so draw reads the animated value, turns it into an offset along the configured
 * direction and moves the 20-degree rotated shader across the rectangle. onBoundsChange keeps the
 * cached rectangle and shader in step with the size, and starts the animation when autoStart is
 * set.
 */
package vn.ralrerio.sdk.adnetwork.common

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.view.animation.LinearInterpolator

import kotlin.math.max
import kotlin.math.roundToInt

class ShimmerDrawable : Drawable() {
    private val updateListener = ValueAnimator.AnimatorUpdateListener { onAnimationUpdate(it) }

    val paint: Paint = Paint()
    /**
     * Copy of the last bounds passed to onBoundsChange; draw measures and fills this rectangle.
     */
    private val bounds = Rect()
    val matrix = Matrix()
    private var config: ShimmerParams? = null

    // a negative value means the animator's current value is used
    val progressOverride: Float = -1f
    /**
     * Null until setConfig gets a non-null config; until then start and stop do nothing and
     * isRunning is false.
     */
    private var animator: ValueAnimator? = null

    init {
        paint.isAntiAlias = true
    }

    private fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        invalidateSelf()
    }

    fun setConfig(config: ShimmerParams?) {
        this.config = config

        // update paint
        if (config != null) {
            // SRC_IN paints the gradient only where the destination already has pixels; DST_IN
            // keeps the destination and scales it by the gradient's alpha, which is why getOpacity
            // reports translucent when inverted.
            paint.xfermode = PorterDuffXfermode(
                if (config.inverted) PorterDuff.Mode.DST_IN else PorterDuff.Mode.SRC_IN
            )
        }
        // Runs before the animator is rebuilt; while bounds are empty it returns early, and
        // onBoundsChange creates the shader later.
        updateShader()

        // update animation
        val config = this.config
        if (config != null) {
            // check existing
            var wasStarted = false
            // The old animator is cancelled and detached so it stops invalidating this drawable;
            // whether it had started is carried over to the new one.
            animator?.let {
                wasStarted = it.isStarted
                it.cancel()
                it.removeAllUpdateListeners()
            }

            // creating animator
            animator = ValueAnimator.ofFloat(0f, 1f + config.repeatDelay.toFloat() / config.duration).apply {
                interpolator = LinearInterpolator()
                repeatMode = config.repeatMode
                repeatCount = config.repeatCount
                startDelay = config.startDelay
                // Duration covers the sweep plus the repeat delay, so the value still moves one
                // unit per config.duration. Example: duration 1000 and repeatDelay 500 give a
                // range of 0 to 1.5 over 1500 ms; the sweep covers 0 to 1 in the first 1000 ms,
                // and the last 500 ms push the gradient past the far edge.
                duration = config.duration + config.repeatDelay
                addUpdateListener(updateListener)
            }
            if (wasStarted) animator?.start()
        }

        invalidateSelf()
    }

    fun start() {
        val animator = animator
        // Starts only when a callback is attached to handle invalidation, and leaves an already
        // running animator alone.
        if (animator != null && !isRunning && callback != null) animator.start()
    }

    fun stop() {
        animator?.let {
            if (it.isStarted) it.cancel()
        }
    }

    val isRunning: Boolean
        get() = animator != null && animator!!.isStarted

    /**
     * Unlike start, this skips the callback check but requires config.autoStart; onBoundsChange
     * calls it on every size change.
     */
    fun startIfEnabled() {
        val animator = animator
        val config = config
        if (animator != null && !animator.isStarted && config != null && config.autoStart) {
            animator.start()
        }
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        this.bounds.set(bounds)
        updateShader()
        startIfEnabled()
    }

    override fun draw(canvas: Canvas) {
        val config = config ?: return

        // fixed tilt of 20 degrees
        val tiltTan = Math.tan(Math.toRadians(20.0)).toFloat()
        // Travel distances are widened by the tilt so the rotated band clears the rectangle at
        // both ends. Example: 100 by 50 bounds give translateWidth ≈ 100 + 0.364 × 50 ≈ 118.2.
        val translateHeight = bounds.height() + tiltTan * bounds.width()
        val translateWidth = bounds.width() + tiltTan * bounds.height()
        val currentValue: Float = if (progressOverride >= 0f) {
            progressOverride
        } else {
            val value = animator
            if (value != null) value.animatedValue as Float else 0f
        }
        val dx: Float
        val dy: Float
        when (config.direction) {
            // top to bottom
            1 -> {
                dx = 0f
                dy = currentValue * (translateHeight + translateHeight) - translateHeight
            }
            // right to left
            2 -> {
                dx = currentValue * (-translateWidth - translateWidth) + translateWidth
                dy = 0f
            }
            // bottom to top
            3 -> {
                dx = 0f
                dy = currentValue * (-translateHeight - translateHeight) + translateHeight
            }
            // left to right
            else -> {
                // With translateWidth 118.2, value 0 gives dx −118.2, value 0.5 gives 0 and value
                // 1 gives +118.2, so the band enters from beyond the left edge and leaves past the
                // right.
                dx = currentValue * (translateWidth + translateWidth) - translateWidth
                dy = 0f
            }
        }
        matrix.reset()
        matrix.setRotate(20f, bounds.width() / 2f, bounds.height() / 2f)
        // preTranslate applies the offset before the rotation, so the band moves along the tilted
        // axis around the rectangle's center.
        matrix.preTranslate(dx, dy)
        paint.shader?.setLocalMatrix(matrix)
        canvas.drawRect(bounds, paint)
    }

    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int {
        val config = config
        return if (config == null) PixelFormat.OPAQUE else if (config.translucent || config.inverted) PixelFormat.TRANSLUCENT else PixelFormat.OPAQUE
    }

    fun updateShader() {
        val width = getBounds().width()
        val height = getBounds().height()
        val config = config
        if (width == 0 || height == 0 || config == null) return

        // A positive fixed size wins over the ratio. Example: width 300 with sizeRatio 0.5 gives
        // 150 unless fixedWidth is above zero.
        val intrinsicWidth = if (config.fixedWidth > 0) config.fixedWidth else (width * config.sizeRatio).roundToInt()
        val intrinsicHeight = if (config.fixedHeight > 0) config.fixedHeight else (height * config.sizeRatio).roundToInt()
        // shape 1 is radial, anything else linear
        val gradient: Shader = if (config.shape == 1) {
            // The radius is the larger side divided by √2, so a 150 by 100 gradient gets about
            // 106.
            val radius = max(intrinsicWidth, intrinsicHeight).toFloat()
            RadialGradient(
                intrinsicWidth / 2f, intrinsicHeight / 2f,
                radius / Math.sqrt(2.0).toFloat(),
                config.colors,
                config.positions,
                Shader.TileMode.CLAMP
            )
        } else {
            // Directions 1 and 3 move vertically, so the gradient runs along y up to
            // intrinsicHeight; all other directions run along x up to intrinsicWidth.
            val vertical = config.direction == 1 || config.direction == 3
            LinearGradient(
                0f, 0f,
                (if (vertical) 0 else intrinsicWidth).toFloat(),
                (if (vertical) intrinsicHeight else 0).toFloat(),
                config.colors,
                config.positions,
                Shader.TileMode.CLAMP
            )
        }
        paint.shader = gradient
    }
}
