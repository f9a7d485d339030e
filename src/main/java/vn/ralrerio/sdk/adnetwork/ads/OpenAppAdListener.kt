package vn.ralrerio.sdk.adnetwork.ads

import android.webkit.WebView

class OpenAppAdListener(private val ad: OpenAppAd) : OpenAppAdView.Listener {

    override fun onAdLoaded(webView: WebView) {
        // Show depends on this assignment; calling show before it fails.
        ad.mWebView = webView
        ad.setupWebView()
    }

    override fun onAdFailedToLoad(i: Int, error: String) {
        ad.adLoadCallback?.onAdFailedToLoad(i, error)
    }

    override fun onMessage(message: String) {
        // Any page message closes the dialog; dismiss errors are ignored.
        try {
            ad.mDialog?.dismiss()
        } catch(_: Exception){}
    }
}
