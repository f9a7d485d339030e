/*
 * Handles the bid answer for an AdView. On success, an adm that is a URL is fetched through the
 * controller and rendered by MarkupLoadCallback, while any other adm is rendered directly with
 * attachView. The viewable tracker is sent in both cases without waiting for rendering, and errors
 * go to the listener.
 */
package vn.ralrerio.sdk.adnetwork.ads

import android.webkit.URLUtil

import vn.ralrerio.sdk.adnetwork.api.ApiResult
import vn.ralrerio.sdk.adnetwork.models.bid.Bid

/**
 * Implements the function type so it can be passed directly as the requestAd callback.
 */
internal class BidLoadCallback(private val controller: AdController, private val view: AdView) :
    (ApiResult<Bid>) -> Unit {
    override fun invoke(result: ApiResult<Bid>) {
        handleBidResult(result)
    }

    private fun handleBidResult(response: ApiResult<Bid>) {
        when (response) {
            is ApiResult.Success -> {
                val bid = response.data
                val adMarkup = bid.adm
                when {
                    URLUtil.isValidUrl(adMarkup) -> {
                        controller.fetchUrl(adMarkup!!, callback = MarkupLoadCallback(view, bid))
                    }

                    else -> {
                        view.attachView(adMarkup!!, bid.requestId!!, bid.price)
                    }
                }
                // Sent as soon as the bid arrives and skipped when the extension or trackerUrl is
                // null.
                bid.extension?.trackerUrl?.apply {
                    controller.sendTracker(this, bid.requestId, AdTrackerType.VIEWABLE)
                }
            }

            is ApiResult.Error -> {
                val errorMessage = "Load Ad failed: ${response.error.message}"
                view.adListener.onAdFailedToLoad(view.unitId!!, errorMessage)
            }
        }
    }
}
