package vn.ralrerio.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

/**
 * The object is used to communicate parameters for how bids are to be
 * processed and resolved.
 */
class PreBid {
    /**
     * Targeting parameters of the bid.
     */
    @SerializedName("targeting")
    var targeting: Targeting? = null
    /**
     * Stored request reference.
     */
    @SerializedName("storedrequest")
    var storedRequest: StoredRequest? = null
    /**
     * Cache information of the bid.
     */
    @SerializedName("cache")
    var cache: Cache? = null
    /**
     * Object containing meta information about the bid.
     */
    @SerializedName("meta")
    var meta: Meta? = null
    /**
     * The bid ID.
     */
    @SerializedName("bidid")
    var bidId: String? = null
    /**
     * Type of the bid.
     */
    @SerializedName("type")
    var type: String? = null

    /**
     * Holds only the id of a request stored on the server side. A null id leaves nothing to
     * resolve.
     */
    class StoredRequest {
        @SerializedName("id")
        var id: String? = null
    }

    /**
     * Cache information of the bid.
     */
    class Cache {
        /**
         * Key for the cached bid.
         */
        @SerializedName("key")
        var key: String = ""
        /**
         * URL for the cached object.
         */
        @SerializedName("url")
        var url: String = ""
        /**
         * Object with URL and cache ID for a cached bid response.
         */
        @SerializedName("bids")
        var bids: BidCacheInfo? = null
        /**
         * Object with URL and cache ID for a cached bid response.
         */
        class BidCacheInfo {
            /**
             * The cacheId key is camelCase in JSON, unlike the lowercase keys elsewhere.
             */
            @SerializedName("url")
            var url: String? = null
            /**
             * Null when the response carries no cache entry for this bid.
             */
            @SerializedName("cacheId")
            var cacheId: String? = null
        }
    }
    /**
     * Object containing meta information about the bid.
     */
    class Meta {
        /**
         * Advertiser ID of the bid.
         */
        @SerializedName("advertiserId")
        var advertiserId: Int? = null
    }
}
