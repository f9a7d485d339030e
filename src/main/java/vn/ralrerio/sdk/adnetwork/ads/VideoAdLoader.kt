/*
 * Requests a video ad for one unit id and size through the shared AdController and reports the
 * outcome to an optional listener. On success the bid's markup goes to onVideoAdLoaded; on failure
 * onVideoAdFailedToLoad gets the error message after a fixed prefix.
 */
package vn.ralrerio.sdk.adnetwork.ads

import android.content.Context

import androidx.annotation.Keep

import vn.ralrerio.sdk.adnetwork.api.ApiResult

@Keep
class VideoAdLoader(
    context: Context, private val adUnitID: Int, private val adSize: AdSize?
) {
    private var adViewController: AdController = AdController.getInstance(context)
    /**
     * With no listener set, the outcome of loadAd is dropped without notice.
     */
    var listener: VideoAdListener? = null

    /**
     * Request a new video ad with the specified configuration and AdRequest.
     *
     * @param adRequest The general ad targeting information [AdRequest] object.
     */
    fun loadAd(adRequest: AdRequest) {
        this.adViewController.requestAd(
            adUnitID,
            adSize,
            AdType.VIDEO,
            adRequest
        ) { apiResult ->
            when (apiResult) {
                is ApiResult.Success -> {
                    // The bid's adm must be non-null here; a null value throws inside this
                    // callback.
                    val content = apiResult.data.adm!!
                    listener?.onVideoAdLoaded(adUnitID, content)
                }
                is ApiResult.Error -> {
                    listener?.onVideoAdFailedToLoad(
                        adUnitID,
                        "Load Ad failed: ${apiResult.error.message}"
                    )
                }
            }
        }
    }

    @Keep
    class Builder(
        private val context: Context,
        private val adUnitID: Int,
        private val adSize: AdSize?
    ) {
        /**
         * Forwards its three arguments to the constructor unchanged.
         */
        fun build() = VideoAdLoader(context, adUnitID, adSize)
    }

    companion object
}
