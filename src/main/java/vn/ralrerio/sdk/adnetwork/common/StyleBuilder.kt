package vn.ralrerio.sdk.adnetwork.common

import android.content.res.TypedArray

/**
 * Fills ShimmerParams from a view's attributes; subclasses read their own styleable.
 */
open class StyleBuilder {
    val params: ShimmerParams = ShimmerParams()

    /**
     * Both return this so calls chain, and by default params keep their defaults.
     */
    open fun readAttributes(a: TypedArray): StyleBuilder {
        return this
    }

    open fun build(): StyleBuilder {
        return this
    }
}
