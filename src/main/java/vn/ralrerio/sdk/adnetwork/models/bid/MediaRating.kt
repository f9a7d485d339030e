package vn.ralrerio.sdk.adnetwork.models.bid

/**
 * Media rating of the content.
 */
enum class MediaRating(private val value: Int) {
    /**
     * Ratings run from 1 upward, with higher values meaning more mature content.
     */
    ALL(1),
    OVER_12(2),
    MATURE(3)
}
