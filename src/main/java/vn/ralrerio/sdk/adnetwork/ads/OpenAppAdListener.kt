/*
 * Passes OpenAppAdView events to the owning OpenAppAd: it hands over the loaded WebView, forwards
 * load failures and closes the dialog on messages.
 */
package vn.ralrerio.sdk.adnetwork.ads

import android.webkit.WebView

class OpenAppAdListener(private val ad: OpenAppAd) : OpenAppAdView.Listener {

    override fun onAdLoaded(webView: WebView) {
        ad.mWebView = webView
        ad.setupWebView()
    }

    override fun onAdFailedToLoad(adUnitID: Int, error: String) {
        ad.adLoadCallback?.onAdFailedToLoad(adUnitID, error)
    }

    override fun onMessage(message: String) {
        // Any dismiss error is ignored.
        try {
            ad.mDialog?.dismiss()
        } catch(_: Exception){}
    }
}
