package vn.ralrerio.sdk.adnetwork.models.bid

/**
 * Kinds of bid events sent to the ad event batch. value() is the event name they are tracked under.
 */
enum class BidBatchType(private val value: String) {
    BID_REQUEST("bid_request"),
    BID_RESPONSE("bid_response"),
    BID_WINNER("bid_winner"),
    BID_ERROR("bid_error");

    /**
     * Returns the lowercase event name, not the enum constant's name.
     */
    fun value(): String = value
}
