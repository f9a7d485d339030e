package vn.ralrerio.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

/**
 * This object describes the ad position or impression being offered.
 *
 * @param id A unique identifier for this impression within the context of the bid request.
 */
class Impression(@SerializedName("id") val id: String) {
    /**
     * An array of Metric objects.
     */
    @SerializedName("metric")
    var metric: Array<Metric>? = null

    /**
     * A reference to a [Banner] object that specifically describes this
     * particular impression opportunity.
     */
    @SerializedName("banner")
    var banner: Banner? = null

    /**
     * A reference to a [Video] object that specifically describes this
     * particular impression opportunity.
     */
    @SerializedName("video")
    var video: Video? = null

    /**
     * A reference to an [Audio] object that specifically describes this
     * particular impression opportunity.
     */
    @SerializedName("audio")
    var audio: Audio? = null

    /**
     * A reference to a [Native] object that specifically describes this
     * particular impression opportunity.
     */
    @SerializedName("native")
    var native: Native? = null

    /**
     * A reference to a Pmp object that specifically describes the private
     * offers eligible for this impression.
     */
    @SerializedName("pmp")
    var pmp: Pmp? = null

    /**
     * Name of ad mediation partner, SDK technology, or native player when
     * applicable.
     */
    @SerializedName("displaymanager")
    var displayManager: String? = null

    /**
     * Version of the display manager.
     */
    @SerializedName("displaymanagerver")
    var displayManagerVersion: String? = null

    /**
     * Indicates that this impression is meant for an interstitial (i.e. full
     * screen ad) placement. 0 = not interstitial, 1 = interstitial.
     */
    @SerializedName("instl")
    var interstitial: Int? = null

    /**
     * An ID that represents the placement in the publisher’s system, for which
     * this bid request was made.
     */
    @SerializedName("tagid")
    var tagId: String? = null

    /**
     * Bid floor for this impression (in CPM).
     */
    @SerializedName("bidfloor")
    var bidFloor: Int? = null

    /**
     * Currency of the bid floor.
     */
    @SerializedName("bidfloorcur")
    var bidFloorCurrency: String? = null

    /**
     * Type of browser opened upon clicking the creative.
     */
    @SerializedName("clickbrowser")
    var clickBrowser: Int? = null

    /**
     * Flag to indicate whether the impression requires secure creative
     * assets and markup. Defaults to 1.
     */
    @SerializedName("secure")
    var secure: Int = 1

    /**
     * Array of exchange-specific names of supported iframe busters.
     */
    @SerializedName("iframebuster")
    var iframeBuster: Array<String>? = null

    /**
     * Number of seconds before which the ad must be completely rendered.
     */
    @SerializedName("exp")
    var expire: Int? = null

    /**
     * Extension for [Impression]
     */
    @SerializedName("ext")
    var extension: Extension? = null

    /**
     * Serialized under "ext". It carries both the prebid block and the block keyed "aicadn".
     */
    class Extension {
        /**
         * Prebid extension.
         */
        @SerializedName("prebid")
        var preBid: PreBid? = null

        /**
         * AiCactus
         */
        @SerializedName("aicadn")
        var aicactusAds: AiCactusAd? = null

        /**
         * Serialized under the "aicadn" key, not under the property name. Each of its fields may
         * be absent and left null.
         */
        class AiCactusAd {

            /**
             * Snake-case keys here differ from the camelCase property names. Renaming a property
             * does not change the JSON key.
             */
            @SerializedName("header_bids")
            var headerBids: List<String>? = null

            @SerializedName("container_id")
            var containerId: Int? = null

            @SerializedName("inventory_id")
            var inventoryId: Int? = null
        }
    }
}
