/*
 * Holds ad dimensions as a read-only width and height; because the constructor is private,
 * instances come only from the companion presets or forCustomBanner.
 */
package vn.ralrerio.sdk.adnetwork.ads

import androidx.annotation.Keep

/**
 * Common ad sizes that you may use.
 */
@Keep
class  AdSize private constructor(
    /**
     * @return the width
     */
    val width: Int,
    /**
     * @return the height
     */
    val height: Int
) {
    @Keep
    companion object {

        val BANNER = AdSize(320, 50)

        val FULL_BANNER = AdSize(468, 60)

        val LARGE_BANNER = AdSize(320, 100)

        val RECTANGLE = AdSize(250, 250)

        val MEDIUM_RECTANGLE = AdSize(300, 250)

        val VIDEO = AdSize(480, 360)


        /**
         * Passes both values through unchecked, so zero or negative sizes are accepted.
         */
        fun forCustomBanner(width: Int, height: Int): AdSize {
            return AdSize(width, height)
        }

        val EMPTY = AdSize(0, 0)
    }
}
