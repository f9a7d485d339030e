/*
 * Gson models for a video asset: Request is written out under the short JSON field names, and
 * Response is read back from the bid.
 */
package vn.ralrerio.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

class AssetVideo {
    /**
     * Durations are in seconds; protocols are [Protocol] values.
     */
    class Request(
        @SerializedName("mimes")
        private val mimes: List<String>,
        @SerializedName("minduration")
        private val minDuration: Int,
        @SerializedName("maxduration")
        private val maxDuration: Int,
        @SerializedName("protocols")
        private val protocols: List<Int>,
        @SerializedName("ext")
        private val extension: Any?
    )

    /**
     * Built with no arguments, so vastTag stays null when the JSON lacks it.
     */
    class Response {
        /**
         * VAST XML of the video.
         */
        @SerializedName("vasttag")
        var vastTag: String? = null
    }
}
