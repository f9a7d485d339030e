/*
 * Holds video ad parameters that Gson maps to and from JSON under the short keys given in each
 * @SerializedName. Every field but mimes starts null, and Gson's default settings leave null
 * fields out of the output. The private fields have no accessor in this class, so only Gson's
 * reflection fills or reads them.
 */
package vn.ralrerio.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

class Video {
    /**
     * Defaults to a single MP4 MIME type so an unset list still serializes as a non-empty array.
     */
    @SerializedName("mimes")
    var mimes: List<String> = listOf("video/mp4")

    /**
     * The class does not check that minDuration stays at or below maxDuration.
     */
    @SerializedName("minduration")
    var minDuration: Int? = null

    @SerializedName("maxduration")
    var maxDuration: Int? = null

    @SerializedName("protocols")
    var protocols: List<Int>? = null

    @SerializedName("w")
    var width: Int? = null

    @SerializedName("h")
    var height: Int? = null

    /**
     * This is a plain Int, so nothing limits it to the VideoStartDelay constants.
     */
    @SerializedName("startdelay")
    var startDelay: Int? = null

    @SerializedName("placement")
    private var placement: Int? = null

    @SerializedName("linearity")
    var linearity: Int? = null

    @SerializedName("skip")
    var skip: Int? = null

    @SerializedName("skipmin")
    var skipMin: Int? = null

    @SerializedName("skipafter")
    var skipAfter: Int? = null

    @SerializedName("sequence")
    private var sequence: Int? = null

    @SerializedName("battr")
    private var attributes: Array<CreativeAttribute>? = null

    @SerializedName("maxextended")
    private var maxExtended: Int? = null

    @SerializedName("minbitrate")
    var minBitrate: Int? = null

    @SerializedName("maxbitrate")
    var maxBitrate: Int? = null

    @SerializedName("boxingallowed")
    private var boxingAllowed: Int? = null

    @SerializedName("playbackmethod")
    private var playbackMethod: Array<Int>? = null

    @SerializedName("playbackend")
    private var playbackEnd: Int? = null

    @SerializedName("delivery")
    private var deliveryMethod: Array<DeliveryMethod>? = null

    @SerializedName("pos")
    private var position: AdPosition? = null

    @SerializedName("companionad")
    private var companionAds: Array<Banner>? = null

    @SerializedName("api")
    private var apis: Array<ApiFramework>? = null

    @SerializedName("companiontype")
    private var companionTypes: Array<CompanionType>? = null

    @SerializedName("loop")
    var loop: Int? = null

    /**
     * Typed Any, so Gson writes it from its runtime type but reads JSON back as generic maps,
     * lists, strings, numbers or booleans.
     */
    @SerializedName("ext")
    private var extension: Any? = null
}
