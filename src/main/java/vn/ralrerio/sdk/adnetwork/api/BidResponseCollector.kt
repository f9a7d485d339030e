/*
 * Gathers successful bid responses from the request flow into a list the caller owns, keyed by
 * endpoint id, and logs each one as a bid-response event.
 */
package vn.ralrerio.sdk.adnetwork.api

import kotlinx.coroutines.flow.FlowCollector
import vn.ralrerio.sdk.adnetwork.models.bid.BidBatchType
import vn.ralrerio.sdk.internal.BatchDispatcher
import vn.ralrerio.sdk.internal.network.ApiResponse

internal class BidResponseCollector(
    private val bids: MutableList<Pair<String, BidResponse>>,
    private val dispatcher: BatchDispatcher,
    private val anonymousId: String?,
    private val api: AdNetworkApi
) : FlowCollector<Pair<String, ApiResponse<BidResponse?>>> {
    override suspend fun emit(value: Pair<String, ApiResponse<BidResponse?>>) {
        val (key, result) = value
        val body = result.data
        // Failed results and successes with null data are dropped without any event.
        if (result.isSuccess && body != null) {
            bids.add(Pair(key, body))
            // Throws when anonymousId is null, but only after the response has been added to bids.
            dispatcher.trackAdEvent(BidBatchType.BID_RESPONSE, anonymousId!!, api.gson.toJson(body))
        }
    }
}
