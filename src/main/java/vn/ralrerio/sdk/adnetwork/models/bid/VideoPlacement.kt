/*
 * Five placement codes, 1 through 5, as compile-time Int constants.
 */
package vn.ralrerio.sdk.adnetwork.models.bid

class VideoPlacement {
    companion object {
        const val IN_STREAM = 1
        const val IN_BANNER = 2
        const val IN_ARTICLE = 3
        const val IN_FEED = 4
        const val FLOATING = 5
    }
}
