/*
 * Wraps children in a frame that paints a shimmer drawable over them. The shimmer's settings are
 * read once from the view's XML attributes, at construction. onLayout keeps the drawable the size
 * of the view, dispatchDraw paints it after the children, and attach and detach start and stop its
 * animation. The two flags are read only when drawing and on attach.
 */
package vn.ralrerio.sdk.adnetwork.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.FrameLayout

import vn.ralrerio.sdk.R

/**
 * A FrameLayout that draws a shimmer over its children while the loading state is shown.
 */
class LoadingFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    val loadingAnimation: ShimmerDrawable = ShimmerDrawable()
    var isLoadingShown: Boolean = true
    var isLoadingPaused: Boolean = false

    init {
        setWillNotDraw(false)
        // With this view as callback, and verifyDrawable accepting the drawable, the drawable's
        // redraw requests invalidate this view.
        loadingAnimation.callback = this
        val parser = ShimmerStyleParser()
        val a = context.obtainStyledAttributes(attrs, R.styleable.LoadingFrameLayout, 0, 0)
        try {
            parser.readAttributes(a).build()
        } finally {
            // Recycled in finally, so even a failing parse returns the array.
            a.recycle()
        }
        loadingAnimation.setConfig(parser.params)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        loadingAnimation.setBounds(0, 0, width, height)
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (isLoadingShown) {
            loadingAnimation.draw(canvas)
        }
    }

    override fun verifyDrawable(who: Drawable): Boolean {
        return super.verifyDrawable(who) || who === loadingAnimation
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (isLoadingShown && !isLoadingPaused) {
            loadingAnimation.start()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        loadingAnimation.stop()
    }
}
