/*
 * Loads and shows a video ad. loadAd asks the shared AdController for a bid for this view's unit
 * id, size and type. processBid treats the bid's markup as a URL, fetches it, and passes the
 * fetched text to a VideoWebView that replaces any earlier children. Each outcome goes to
 * videoAdListener, so nothing is reported while it is null.
 */
package vn.ralrerio.sdk.adnetwork.ads

import android.content.Context
import android.util.AttributeSet
import android.webkit.URLUtil
import android.webkit.WebView
import androidx.annotation.Keep
import androidx.core.view.children
import vn.ralrerio.sdk.adnetwork.api.ApiResult
import vn.ralrerio.sdk.adnetwork.models.bid.Bid

@Keep
class VideoAdView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet?,
    defStyleAttr: Int = 0,
) : BaseAdView(context, attributeSet, defStyleAttr) {

    /**
     * Specifies the listener that will be called when events occur on this
     * ad view.
     *
     * @return [VideoAdListener] the current event listener or null if one doesn't exist
     * @param videoAdListener set a new [VideoAdListener] to the ad view
     */
    var videoAdListener: VideoAdListener? = null

    /**
     * These are set at construction, so every request from loadAd carries AdSize.VIDEO and
     * AdType.VIDEO.
     */
    init {
        this.size = AdSize.VIDEO
        this.type = AdType.VIDEO
    }

    override fun loadAd(adRequest: AdRequest) {
        val unitId = this.unitId
        // No request is made without a unit id, and the failure is reported with -1 because there
        // is no real id.
        if (null == unitId) {
            this.videoAdListener?.onVideoAdFailedToLoad(
                adUnitID = -1,
                error = "Load Ad failed: missing Ad unit ID"
            )
            return
        }

        val adController = AdController.getInstance(context)
        adController.requestAd(
            unitId,
            size,
            type,
            adRequest,
            callback = { response ->
                if (response is ApiResult.Success) {
                    this.processBid(response.data)
                } else {
                    // Any result that is not Success is cast to ApiResult.Error, and its message
                    // is appended to the failure text.
                    this.videoAdListener?.onVideoAdFailedToLoad(
                        adUnitID = this.unitId!!,
                        error = "Load Ad failed: ${(response as ApiResult.Error).error.message}"
                    )
                }
            })
    }

    // Video ads are not resized.
    override fun adaptiveSize(width: Int) {
    }

    private fun processBid(bid: Bid) {
        val adController = AdController.getInstance(context)
        // Tracks whether a branch below already took over reporting. It stays false when adm is
        // null, so the final check reports that case.
        var handled = false

        bid.adm?.let { adMarkup ->
            if (URLUtil.isValidUrl(adMarkup)) {
                adController.fetchUrl(adMarkup) { response ->
                    if (response is ApiResult.Success) {
                        this.attachVideoContent(response.data)
                        // Loaded is reported only after the player is attached, with the markup
                        // URL rather than the fetched content.
                        this.videoAdListener?.onVideoAdLoaded(
                            adUnitID = this.unitId!!,
                            vastTagUrl = adMarkup
                        )
                        // The viewable tracker is sent only for content that is shown.
                        bid.extension?.trackerUrl?.let { trackerUrl ->
                            adController.sendTracker(
                                url = trackerUrl,
                                requestId = bid.requestId,
                                type = AdTrackerType.VIEWABLE
                            )
                        }
                    } else {
                        this.videoAdListener?.onVideoAdFailedToLoad(
                            adUnitID = this.unitId!!,
                            error = "Load Ad failed: ${(response as ApiResult.Error).error.message}"
                        )
                    }
                }
                // Set as soon as the fetch starts, not in its callback, so the "not available"
                // failure below does not fire while the fetch is pending.
                handled = true
            } else {
                this.videoAdListener?.let {
                    it.onVideoAdFailedToLoad(
                        adUnitID = this.unitId!!,
                        error = "Load Ad failed: AdMarkup is invalid"
                    )
                    // Set only inside let, so with no listener handled stays false and the final
                    // branch runs, which then does nothing.
                    handled = true
                }
            }
        }

        // Example: a bid with adm = null skips the let, leaves handled false and reports "AdMarkup
        // is not available".
        if (!handled) {
            this.videoAdListener?.onVideoAdFailedToLoad(
                adUnitID = this.unitId!!,
                error = "Load Ad failed: AdMarkup is not available"
            )
        }
    }


    private fun attachVideoContent(vastTagContent: String) {
        // A new load replaces the player of an earlier one.
        children.forEach { (it as? WebView)?.destroy() }
        // WebView children are destroyed first so their resources are freed. Other children are
        // only removed here.
        removeAllViews()
        val videoWebview = VideoWebView(
            context = context,
            vastTagContent = vastTagContent
        )
        addView(videoWebview)
    }
}
