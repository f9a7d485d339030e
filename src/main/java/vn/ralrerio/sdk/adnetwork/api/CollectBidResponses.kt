/*
 * Drains the bid-response flow into the given list through a BidResponseCollector, suspending
 * until the upstream flow has finished.
 */
package vn.ralrerio.sdk.adnetwork.api

import kotlinx.coroutines.flow.Flow
import vn.ralrerio.sdk.internal.BatchDispatcher
import vn.ralrerio.sdk.internal.network.ApiResponse

internal suspend fun Flow<Pair<String, ApiResponse<BidResponse?>>>.collectBidResponses(
    bids: MutableList<Pair<String, BidResponse>>,
    dispatcher: BatchDispatcher,
    anonymousId: String?,
    api: AdNetworkApi
) {
    collect(BidResponseCollector(bids, dispatcher, anonymousId, api))
}
