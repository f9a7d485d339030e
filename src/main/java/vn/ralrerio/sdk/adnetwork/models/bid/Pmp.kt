package vn.ralrerio.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

/**
 * Private marketplace terms for one impression. With privateAuction = 0, deals are optional and
 * open bids still count.
 */
class Pmp {
    /**
     * 0 = all bids are accepted, 1 = bids are restricted to
     * the deals specified and the terms of this auction.
     */
    @SerializedName("private_auction")
    var privateAuction: Int = 0

    /**
     * a collection of one or more deal objects.
     */
    @SerializedName("deals")
    var deals: Array<Deal>? = null

    /**
     * Extension object.
     */
    @SerializedName("ext")
    var extension: Any? = null
}
