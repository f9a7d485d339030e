package vn.ralrerio.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

/**
 * One buyer seat's bids. When group is 1, every bid in it wins or loses together.
 */
class SeatBid {
    /**
     * One or more objects in an array comprising a “sequence” of bids
     * for this impression.
     */
    @SerializedName("bid")
    lateinit var bids: List<Bid>

    /**
     * ID of the buyer seat on whose behalf the bids are made.
     */
    @SerializedName("seat")
    var seat: String? = null

    /**
     * 0 = impressions can be won individually, 1 = impressions must be won or lost as a group.
     */
    @SerializedName("group")
    var group : Int  = 0

    /**
     * Extension for Seatbid.
     */
    @SerializedName("ext")
    var extension: Any? = null
}
