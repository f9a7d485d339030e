package vn.ralrerio.sdk.adnetwork.ads

import android.net.Uri
import androidx.annotation.Keep

/**
 * A class that can be extended to listen for ad events.
 */
@Keep
interface AdListener {
    /**
     * Called when an ad has been successfully loaded.
     */
    fun onAdLoaded(adUnitID: Int)

    /**
     * Called when an ad has been close.
     */
    fun onAdClose()

    /**
     * Called when an ad failed to load.
     */
    fun onAdFailedToLoad(adUnitID: Int, error: String)

    /**
     * Called when the ad in [view] is clicked; returns true by default.
     */
    @Keep
    fun shouldOverrideOnAdClicked(view: BaseAdView, uri: Uri?): Boolean = true

    /**
     * Called when the ad's call to action is performed; returns true by default.
     */
    @Keep
    fun callToActionPerformed(uri: Uri?): Boolean = true
}
