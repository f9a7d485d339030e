package vn.ralrerio.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

/**
 * Object that allows for more than one size to be defined for the banner.
 */
class Format {
    /**
     * Width in device independent pixels (DIPS).
     */
    @SerializedName("w")
    var width: Int? = null

    /**
     * Height in device independent pixels (DIPS).
     */
    @SerializedName("h")
    var height: Int? = null

    /**
     * Relative width when expressing size as a ratio.
     */
    @SerializedName("wratio")
    var widthRatio: Int? = null

    /**
     * Relative height when expressing size as a ratio.
     */
    @SerializedName("hratio")
    var heightRatio: Int? = null

    /**
     * The minimum width in device independent pixels (DIPS) at which the ad
     * will be allowed to render when using a flex size.
     */
    @SerializedName("wmin")
    var widthMin: Int? = null

    /**
     * Extension object.
     */
    @SerializedName("ext")
    var extension: Any? = null
}
