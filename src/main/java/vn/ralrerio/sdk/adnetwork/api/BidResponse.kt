package vn.ralrerio.sdk.adnetwork.api

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import vn.ralrerio.sdk.adnetwork.models.bid.SeatBid

/**
 * Gson model of a bid response; every field has a default, so Gson builds it through the no-arg
 * constructor and a field that is absent keeps its default.
 */
@Keep
data class BidResponse(
    @SerializedName("id")
    val id: String = "",
    // List of seat bids
    @SerializedName("seatbid")
    val seatBids: List<SeatBid>? = null,
    // Bid response ID
    @SerializedName("bidid")
    val bidId: String? = null,
    // Bid currency
    @SerializedName("cur")
    val currency: String? = "USD",
    // Custom data
    @SerializedName("customdata")
    val customData: String? = null,
    // No bid reason code
    @SerializedName("nbr")
    val noBidReasonCode: NoBidReasonCode? = null,
    // Bid response extension
    @SerializedName("ext")
    val extension: Extension? = null
) {

    /**
     * tmaxrequest is an integer limit; null when the server omits it.
     */
    @Keep
    data class Extension(
        @SerializedName("tmaxrequest")
        val timeMaxRequest: Int? = null,
        // Response time millis object
        @SerializedName("responsetimemillis")
        val responseTimeMillis: ResponseTimeMillis? = null,
        // The prebid object
        @SerializedName("prebid")
        val preBid: PreBid? = null
    ) {
        /**
         * Per-source response times, each null when that source is not reported.
         */
        @Keep
        data class ResponseTimeMillis(
            @SerializedName("aicactus")
            val aicactus: Int? = null,
            @SerializedName("cache")
            val cache: Int? = null,
            @SerializedName("aicadn")
            val aicadn: Int? = null
        )
        @Keep
        data class PreBid(
            // Auction timestamp
            @SerializedName("auctiontimestamp")
            val auctionTimeStamp: Long? = null
        )

    }

    /**
     * The numeric values run 0 to 10 in order, one per reason; value is a plain property, not used
     * by serialization.
     */
    @Keep
    enum class NoBidReasonCode(val value: Int) {
        // Unknown Error
        UNKNOWN(value = 0),
        // Technical Error
        TECHNICAL(value = 1),
        // Invalid Request
        INVALID(value = 2),
        // Known Web Spider
        KNOWN_WEB_SPIDER(value = 3),
        // Suspected No Human Traffic
        SUSPECTED_NO_HUMAN_TRAFFIC(value = 4),
        // Cloud, Data Center, or Proxy IP
        CLOUD_DATA_CENTER_PROXY(value = 5),
        // Unsupported Device
        UNSUPPORTED_DEVICE(value = 6),
        // Blocked Publisher
        BLOCKED_PUBLISHER(value = 7),
        // Unmatched User
        UNMATCHED_USER(value = 8),
        // Daily Reader Cap Met
        DAILY_READER_CAP_MET(value = 9),
        // Daily Domain Cap Met
        DAILY_DOMAIN_CAP_MET(value = 10);
    }
}
