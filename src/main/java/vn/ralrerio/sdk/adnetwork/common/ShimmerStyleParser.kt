/*
 * Reads shimmer colors from LoadingFrameLayout style attributes into the params inherited from
 * StyleBuilder, after the base class has read its own attributes, and turns autoStart off by
 * default.
 */
package vn.ralrerio.sdk.adnetwork.common

import android.content.res.TypedArray

import vn.ralrerio.sdk.R

class ShimmerStyleParser : StyleBuilder() {
    init {
        params.autoStart = false
    }

    override fun readAttributes(a: TypedArray): StyleBuilder {
        super.readAttributes(a)
        with(a) {
            // Example: a current base color 0x4DFFFFFF and an attribute value 0xFF112233 give
            // 0x4D112233, so the alpha already in params survives.
            if (hasValue(R.styleable.LoadingFrameLayout_aus_loading_frame_base_color)) {
                val baseColor = getColor(
                    R.styleable.LoadingFrameLayout_aus_loading_frame_base_color,
                    params.baseColor
                )
                // keep the current alpha, take the RGB part from the attribute
                params.baseColor = params.baseColor and 0xff000000.toInt() or
                        (baseColor and 0xff000000.toInt().inv())
            }
            if (hasValue(R.styleable.LoadingFrameLayout_aus_loading_frame_highlight_color)) {
                params.highlightColor = getColor(
                    R.styleable.LoadingFrameLayout_aus_loading_frame_highlight_color,
                    params.highlightColor
                )
            }
        }
        return this
    }

    /**
     * Returns the same builder with no further processing.
     */
    override fun build(): StyleBuilder {
        return this
    }
}
