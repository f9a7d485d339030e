package vn.ralrerio.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

/**
 * This object represents the most general type of impression: a display ad.
 */
class Banner {
    /**
     * Array of format objects representing the banner sizes permitted.
     */
    @SerializedName("format")
    var formats: Array<Format>? = null

    /**
     * Exact width in device independent pixels (DIPS).
     */
    @SerializedName("w")
    var width: Int? = null

    /**
     * Exact height in device independent pixels (DIPS).
     */
    @SerializedName("h")
    var height: Int? = null

    /**
     * Extension object.
     */
    @SerializedName("ext")
    var extension: Any? = null
}
