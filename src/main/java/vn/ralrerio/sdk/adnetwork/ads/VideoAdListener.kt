package vn.ralrerio.sdk.adnetwork.ads

import androidx.annotation.Keep

/**
 * Callbacks for VideoAdLoader; the loaded content is passed on as text.
 */
@Keep
interface VideoAdListener {
    /**
     * Invoked when an ad was loaded.
     *
     * @param adUnitID The unit id of the ad unit that loaded an ad.
     * @param vastTagUrl The content of the ad
     */
    fun onVideoAdLoaded(adUnitID: Int, vastTagUrl: String)

    /**
     * Invoked when an ad fails to load.
     *
     * @param adUnitID The unit id of the ad unit that failed to load an ad.
     * @param error A [String] that provides more details about the error.
     */
    fun onVideoAdFailedToLoad(adUnitID: Int, error: String)

    /**
     * Invoked with a video ad event.
     *
     * @param event The event
     */
    fun onVideoEvent(event: String)
}
