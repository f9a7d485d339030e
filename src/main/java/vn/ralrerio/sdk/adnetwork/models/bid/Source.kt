package vn.ralrerio.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

import java.util.UUID

/**
 * This object describes the nature and behavior of the entity that is the
 * source of the bid request upstream from the exchange.
 */
class Source{
    /**
     * Entity responsible for the final impression sale decision,
     *  where 0 = exchange, 1 = upstream source.
     */
    @SerializedName("fd")
    var finalDecision: Int? = null

    /**
     * Transaction ID that must be common across all participants in this
     * bid request.
     */
    @SerializedName("tid")
    val transactionId: String = UUID.randomUUID().toString()

    /**
     * Payment ID chain string.
     */
    @SerializedName("pchain")
    var paymentChainId: String? = null
}
