/*
 * Turns ad requests into bid requests and runs their network calls on one coroutine scope that
 * uses the IO dispatcher; the companion SingletonHolder supplies the instance. requestAd and
 * sendNativeBidRequest both build a bid request from the AdRequest, set the kind of its first
 * impression and launch a BidFetchJob. fetchUrl launches a VastTagFetchJob for a URL. Results
 * reach callers only through the callbacks they pass in. sendTracker fills the request id into a
 * tracker URL and only logs the outcome.
 */
package vn.ralrerio.sdk.adnetwork.ads

import android.content.Context
import android.text.TextUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import vn.ralrerio.sdk.MBF
import vn.ralrerio.sdk.adnetwork.api.AdNetworkApi
import vn.ralrerio.sdk.adnetwork.api.ApiResult
import vn.ralrerio.sdk.adnetwork.models.bid.Asset
import vn.ralrerio.sdk.adnetwork.models.bid.Banner
import vn.ralrerio.sdk.adnetwork.models.bid.Bid
import vn.ralrerio.sdk.adnetwork.models.bid.Native
import vn.ralrerio.sdk.adnetwork.models.bid.NativeAdRequest
import vn.ralrerio.sdk.adnetwork.models.bid.Video
import vn.ralrerio.sdk.internal.helper.SingletonHolder

internal class AdController(context: Context) {
    companion object : SingletonHolder<AdController, Context>(::AdController)

    internal val apiClient: AdNetworkApi = AdNetworkApi.getInstance(context)
    /**
     * The scope has a plain Job as parent, so a child that fails with an exception cancels that
     * Job and every later launch on this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + Job())

    fun requestAd(
        zoneId: Int,
        adSize: AdSize?,
        adType: AdType,
        adRequest: AdRequest,
        callback: (ApiResult<Bid>) -> Unit
    ) {
        val bidRequest = apiClient.buildBidRequest(adRequest)
        /**
         * Assumes the built request has at least one impression; only the first one is configured.
         */
        val imp = bidRequest.impressions!!.first()
        /**
         * Any type other than BANNER, NATIVE included, gets a Video object here.
         */
        if (adType == AdType.BANNER)
            imp.banner = Banner()
        else
            imp.video = Video()

        BidFetchJob(this, zoneId, adType, adSize, bidRequest, callback).also { job ->
            scope.launch { job.execute() }
        }
    }

    fun fetchUrl(
        url: String,
        callback: (ApiResult<String>) -> Unit
    ) {
        scope.launch {
            VastTagFetchJob(this@AdController, url, callback).execute()
        }
    }

    /**
     * Sends one native impression carrying the asset request through the same bid path as
     * requestAd.
     */
    fun sendNativeBidRequest(
        unitId: Int,
        assets: Array<Asset.Request>,
        adRequest: AdRequest,
        callback: (ApiResult<Bid>) -> Unit
    ) {
        val bidRequest = apiClient.buildBidRequest(adRequest)
        // The native markup request travels as a JSON string inside the impression.
        bidRequest.impressions!!.first().native = Native(apiClient.gson.toJson(NativeAdRequest(assets)))

        // Native requests carry no AdSize.
        BidFetchJob(this, unitId, AdType.NATIVE, null, bidRequest, callback).also { job ->
            scope.launch { job.execute() }
        }
    }

    fun sendTracker(url: String, requestId: String? = "", type: AdTrackerType = AdTrackerType.VIEWABLE) {
        // A null id stops here.
        if (requestId == null) {
            MBF.info("Request ViewAd failed: missing requestId")
            return
        }

        if (TextUtils.isEmpty(url)) {
            MBF.info("Request ViewAd failed: missing url")
            return
        }

        // For example, "a/{{REQUEST_ID}}" with id "42" becomes "a/42".
        val realUrl = url.replace("{{REQUEST_ID}}", requestId)

        scope.launch {
            // The result goes only to the log and is never sent back to the caller.
            when(val result = apiClient.checkViewAd(realUrl)) {
                is ApiResult.Success -> MBF.info("Perform ${type.name} tracker succeed")
                is ApiResult.Error -> MBF.info("Perform ${type.name} tracker failed due to: ${result.error.message}")
            }
        }
    }
}
