/*
 * Requests one bid through the controller's API client on the caller's coroutine context, then
 * passes the resulting ApiResult to the callback on the main dispatcher.
 */
package vn.ralrerio.sdk.adnetwork.ads

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vn.ralrerio.sdk.adnetwork.api.ApiResult
import vn.ralrerio.sdk.adnetwork.api.BidRequest
import vn.ralrerio.sdk.adnetwork.models.bid.Bid

internal class BidFetchJob(
    private val controller: AdController,
    private val unitId: Int,
    private val adType: AdType,
    private val adSize: AdSize?,
    private val bidRequest: BidRequest,
    private val callback: (ApiResult<Bid>) -> Unit
) {

    suspend fun execute() {
        val response =
            controller.apiClient.requestBid(unitId, adType, adSize, bidRequest)
        // The callback runs on Dispatchers.Main only after requestBid returns; if requestBid
        // throws, the callback is skipped.
        withContext(Dispatchers.Main) {
            callback(response)
        }
    }
}
