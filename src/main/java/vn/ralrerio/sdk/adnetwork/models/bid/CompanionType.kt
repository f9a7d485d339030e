package vn.ralrerio.sdk.adnetwork.models.bid

/**
 * Kinds of companion ad resources a video may carry.
 */
enum class CompanionType(private val value: Int) {
    /**
     * value holds each kind's numeric code, starting at 1.
     */
    STATIC(1),
    HTML(2),
    IFRAME(3)
}
