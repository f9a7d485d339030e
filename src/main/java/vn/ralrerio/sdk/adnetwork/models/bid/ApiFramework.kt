package vn.ralrerio.sdk.adnetwork.models.bid

/**
 * API frameworks supported by an impression.
 */
enum class ApiFramework(private val value: Int) {
    /**
     * The codes start at 1, and there is no unknown entry.
     */
    VPAID_1(1),
    VPAID_2(2),
    MRAID_1(3),
    ORMMA(4),
    MRAID_2(5),
    MRAID_3(6),
    OMID_1(7)
}
