/*
 * Renders markup fetched from a bid's adm URL through attachView, using the bid's request id and
 * price. If the fetch fails, it reports the failure to the listener with the error message.
 */
package vn.ralrerio.sdk.adnetwork.ads

import vn.ralrerio.sdk.adnetwork.api.ApiResult
import vn.ralrerio.sdk.adnetwork.models.bid.Bid

class MarkupLoadCallback(private val view: AdView, private val bid: Bid) :
    (ApiResult<String>) -> Unit {
    override fun invoke(result: ApiResult<String>) {
        handleMarkupResult(result)
    }

    private fun handleMarkupResult(response: ApiResult<String>) {
        when (response) {
            is ApiResult.Success -> {
                view.attachView(response.data, bid.requestId!!, bid.price)
            }

            is ApiResult.Error -> {
                val errorMessage = "Load Ad failed: ${response.error.message}"
                view.adListener?.onAdFailedToLoad(view.unitId!!, errorMessage)
            }
        }
    }
}
