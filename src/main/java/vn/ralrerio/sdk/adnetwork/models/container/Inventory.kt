/*
 * Describes an ad inventory unit and its nested settings as mapped from JSON, with each
 * @SerializedName giving the JSON key for the property below it and @Keep marking classes to be
 * kept by code shrinkers. Inventory holds pricing, format, status and tracking fields, plus a list
 * of SizeFormat sizes, one Metadata block of creative and playback settings, and an optional
 * TrackerTemplate. Members marked internal are readable only inside this module.
 */
package vn.ralrerio.sdk.adnetwork.models.container

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import vn.ralrerio.sdk.adnetwork.api.BidResponse
import vn.ralrerio.sdk.internal.AnalyticsPayload

/**
 * Only id and metadata are constructor properties, so equals, hashCode, copy and toString use just
 * those two; two inventories with the same id and metadata compare equal even when cpm or status
 * differ.
 */
@Keep
data class Inventory(
    val id: Int,
    val metadata: Metadata,
) {
    @SerializedName("type")
    var type: String? = null

    @SerializedName("position_id")
    var positionId: Int? = null

    @SerializedName("format")
    var format: String? = null

    /**
     * Starts at 0f but is nullable, so an explicit JSON null can still leave it null and readers
     * must handle both.
     */
    @SerializedName("cpm")
    internal var cpm: Float? = 0f

    @SerializedName("merge")
    internal var merge: String? = null

    @SerializedName("size_formats")
    var sizeFormat: ArrayList<SizeFormat>? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("status")
    internal var status: String? = null

    /**
     * Unlike cpm this is a non-null Float, so 0f is the value when nothing else is set.
     */
    @SerializedName("floor_price")
    internal var floorPrice: Float = 0f

    /**
     * Filled from the JSON key "dsps", not "platforms".
     */
    @SerializedName("dsps")
    internal var platforms: List<DemandSidePlatform>? = null

    @SerializedName("fill_rate")
    var fillRate: Int? = null

    @SerializedName("click_rate")
    var clickRate: Int? = null

    @SerializedName("tracker_template")
    internal var trackerTemplate: TrackerTemplate? = null

    /**
     * Holds a BidResponse read from the JSON key "ads_default".
     */
    @SerializedName("ads_default")
    internal var defaultAds: BidResponse? = null

    @Keep
    class SizeFormat {
        /**
         * Filled from the short keys "w" and "h"; both stay 0 when absent.
         */
        @SerializedName("w")
        var width: Int = 0

        @SerializedName("h")
        var height: Int = 0
    }

    @Keep
    class Metadata {
        @SerializedName("mines")
        var mines: List<String>? = null

        @SerializedName("width")
        var width: Int = 0

        @SerializedName("height")
        var height: Int = 0

        @SerializedName("extension")
        var extension: String? = null

        @SerializedName("background_color")
        var backgroundColor: String? = null

        @SerializedName("linearity")
        var linearity: Int? = null

        /**
         * skip and loop start at 0, while the other optional integers here start at null.
         */
        @SerializedName("skip")
        var skip: Int? = 0

        @SerializedName("skip_min")
        var skipMin: Int? = null

        @SerializedName("skip_after")
        var skipAfter: Int? = null

        @SerializedName("start_delay")
        var startDelay: Int? = null

        @SerializedName("min_bitrate")
        var minBitrate: Int? = null

        @SerializedName("max_bitrate")
        var maxBitrate: Int? = null

        @SerializedName("min_duration")
        var minDuration: Int? = null

        @SerializedName("max_duration")
        var maxDuration: Int? = null

        @SerializedName("loop")
        var loop: Int? = 0

        @SerializedName("pass_back")
        var passBack: String? = null

        @SerializedName("protocols")
        var protocols: List<Int>? = null

        /**
         * Declared val, so Kotlin code cannot reassign it after the object is built.
         */
        @SerializedName("assets")
        val assets: List<AnalyticsPayload>? = null

        @SerializedName("responsive")
        var responsive: Boolean? = null

        @SerializedName("ad_close")
        var adClose: Boolean? = null

        @SerializedName("ad_close_delay")
        var adCloseDelay: Int? = null
    }

    /**
     * Only id is a constructor property, so equality and hashCode compare just the id.
     */
    @Keep
    data class TrackerTemplate(val id: String) {
        @SerializedName("name")
        var name: String? = null

        @SerializedName("type")
        var type: String? = null

        @SerializedName("code")
        var code: String? = null

        @SerializedName("click_image")
        var clickImage: String? = null

        @SerializedName("click_url")
        var clickUrl: String? = null

        @SerializedName("price")
        var price: Int? = null
    }
}
