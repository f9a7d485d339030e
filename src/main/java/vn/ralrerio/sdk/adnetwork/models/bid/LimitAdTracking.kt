package vn.ralrerio.sdk.adnetwork.models.bid

/**
 * Type of advertising ID restriction for a mobile device.
 * Reference to a flag value associated with an ad-ID (e.g., limit ad tracking).
 */
enum class LimitAdTracking(private val value: Int) {
    /**
     * Matches the ad-ID restriction flag: 0 means unrestricted, 1 means tracking is limited.
     */
    UNRESTRICTED(0),
    LIMITED(1)
}
