package vn.ralrerio.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

/**
 * A [NativeAdRequest] object that represents the native markup request
 *
 * @param assets An array of native [Asset.Request].
 */
class NativeAdRequest(@SerializedName("assets") val assets: Array<Asset.Request>) {
    /**
     * Version of the Native Markup version in use.
     */
    @SerializedName("ver")
    var version: String = "1.2"

    /**
     * The context in which the ad appears.
     */
    @SerializedName("context")
    var contextTypeID: Int? = null

    /**
     * A more detailed context in which the ad appears.
     */
    @SerializedName("contextsubtype")
    var contextSubTypeID: Int? = null

    /**
     * The design/format/layout of the ad unit being offered.
     * Refer to table NativePlacement for possible value
     */
    @SerializedName("plcmttype")
    var placementTypeID: Int = 1

    /**
     * The number of identical placements in this Layout.
     */
    @SerializedName("plcmtcnt")
    var numOfPlacementID: Int = 1

    /**
     * 0 for the first ad, 1 for the second ad, and so on.
     */
    @SerializedName("seq")
    var sequence: Int = 0

    /**
     * Whether the client supports serving assets via URLs only.
     */
    @SerializedName("aurlsupport")
    var assetUrlSupport: Int = 0
    /**
     * Whether the client supports serving of third-party creative
     * assets via URL only.
     */
    @SerializedName("durlsupport")
    var dcoUrlSupport: Int = 0

    /**
     * An array of trackers for which the client should pass the appropriate event(s) to the endpoint.
     */
    @SerializedName("eventtrackers")
    var eventTrackers: Array<EventTracker>? = null

    /**
     * Privacy flag.
     */
    @SerializedName("privacy")
    var privacy: Int = 0

    /**
     * Extension.
     */
    @SerializedName("ext")
    var extension: Any? = null
}
