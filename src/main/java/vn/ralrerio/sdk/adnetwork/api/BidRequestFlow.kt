/*
 * Adapts a flow of endpoints into a flow of endpoint-id and bid-response pairs by wrapping each
 * downstream collector in a BidRequestCollector. Nothing is sent until collect is called, and each
 * collection resends the request to every endpoint.
 */
package vn.ralrerio.sdk.adnetwork.api

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vn.ralrerio.sdk.adnetwork.models.container.Container
import vn.ralrerio.sdk.internal.BatchDispatcher
import vn.ralrerio.sdk.internal.network.ApiResponse

internal class BidRequestFlow(private val flow: Flow<Endpoint>,
    private val api: AdNetworkApi,
    private val request: BidRequest,
    private val container: Container,
    private val inventoryId: Int,
    private val dispatcher: BatchDispatcher,
    private val anonymousId: String?
) : Flow<Pair<String, ApiResponse<BidResponse?>>> {
    override suspend fun collect(collector: FlowCollector<Pair<String, ApiResponse<BidResponse?>>>) {
        // Endpoints are handled one at a time because emit suspends until each request finishes.
        flow.collect(BidRequestCollector(collector, api, request, container, inventoryId, dispatcher, anonymousId))
    }

}
