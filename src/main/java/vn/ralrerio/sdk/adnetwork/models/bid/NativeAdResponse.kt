package vn.ralrerio.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

/**
 * The ad response fields for native ads within the Bid Response object bid.adm field.
 */
class NativeAdResponse {
    /**
     * A link object
     */
    @SerializedName("link")
    var link: Link? = null

    /**
     * Version of the Native Markup version in use.
     */
    @SerializedName("ver")
    var version: String = "1.2"

    /**
     * An array of native [Asset.Response]
     */
    @SerializedName("assets")
    var assets: Array<Asset.Response>? = null

    /**
     * Optional URL (or partial URL) of a javascript object used by the client for generating
     * unique asset ID values to handle response-side batching of assets.
     */
    @SerializedName("assetsurl")
    var assetsUrl: String? = null

    /**
     * An optional URL (or partial URL) of a dynamic creative optimization (DCO) object.
     */
    @SerializedName("dcourl")
    var dcoUrl: String? = null

    /**
     * An array of trackers for which the client should pass the appropriate event(s)
     * to the endpoint.
     */
    @SerializedName("eventtrackers")
    var eventTrackers: Array<EventTracker>? = null

    /**
     * Privacy flag.
     */
    @SerializedName("privacy")
    var privacy: Int? = 0

    /**
     * Extension.
     */
    @SerializedName("ext")
    var extension: Any? = null
}
