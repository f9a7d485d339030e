package vn.ralrerio.sdk.adnetwork.models.bid

/**
 * Position of the ad relative to the screen.
 */
enum class AdPosition(private val value: Int) {
    /**
     * value holds the numeric code of each position, starting at 0.
     */
    UNKNOWN(0),
    ABOVE_THE_FOLD(1),
    MAYBE_VISIBLE(2),
    BELOW_THE_FOLD(3),
    HEADER(4),
    FOOTER(5),
    SIDEBAR(6),
    FULL_SCREEN(7)
}
