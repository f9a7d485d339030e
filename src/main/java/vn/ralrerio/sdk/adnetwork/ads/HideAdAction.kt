/*
 * Hides the AdView when invoked, posting to the WebView's handler so the visibility change happens
 * on the UI thread.
 */
package vn.ralrerio.sdk.adnetwork.ads

import android.view.View
import android.webkit.WebView

class HideAdAction(private val webView: WebView, private val view: AdView) : () -> Unit {
    override fun invoke() {
        hideAd()
    }

    fun hideAd() {
        webView.handler.post {
            hideView(view)
        }
    }

    private fun hideView(view: AdView) {
        view.visibility = View.GONE
    }
}
