package vn.ralrerio.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

/**
 * One deal of a private marketplace between the buyer and the seller.
 *
 * @param id A unique identifier for the direct deal.
 */
class Deal(@SerializedName("id") val id: String) {
    /**
     * Minimum bid for this impression expressed in CPM.
     */
    @SerializedName("bidfloor")
    var bidFloor: Float = 0f

    /**
     * Currency of the bid floor.
     */
    @SerializedName("bidfloorcur")
    var bidFloorCurrency: String = "USD"

    /**
     * Extension object.
     */
    @SerializedName("ext")
    var extension: Any? = null
}
