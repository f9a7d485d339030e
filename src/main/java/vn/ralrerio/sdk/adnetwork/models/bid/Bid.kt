package vn.ralrerio.sdk.adnetwork.models.bid

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

/**
 * One bid of a seat bid.
 *
 * @param id Bidder generated bid ID.
 *
 * @param impId ID of the impression object in the bid request this bid applies to.
 */
@Keep
class Bid(
    @SerializedName("id") val id: String,
    @SerializedName("impid") val impId: String
) {
    /**
     * Bid price expressed as CPM.
     */
    @SerializedName("price")
    var price: Float = 0f

    /**
     * Ad markup: HTML, a VAST tag, native markup JSON or a URL to fetch the markup from.
     */
    @SerializedName("adm")
    var adm: String? = null

    /**
     * Id of the bid request this bid answered; set by the SDK, not by the bidder.
     */
    var requestId: String? = null

    /**
     * Extension object.
     */
    @SerializedName("ext")
    var extension: Extension? = null

    /**
     * Kept from shrinking so that Gson can still create it and fill trackerUrl. An absent
     * tracker_url leaves it null.
     */
    @Keep
    class Extension {
        /**
         * Viewable tracker; "{{REQUEST_ID}}" in it is replaced by the request id when sent.
         */
        @SerializedName("tracker_url")
        var trackerUrl: String? = null
    }
}
