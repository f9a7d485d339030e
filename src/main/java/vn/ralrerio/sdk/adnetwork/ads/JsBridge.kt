/*
 * Handles message data posted by the ad page to the "Android" interface. Input that is not valid
 * JSON, or JSON without an "action", is ignored, and any other action is stored on adView.
 * "close_ad" hides the view on the UI thread and calls onAdClose, and any other action requests a
 * relayout.
 */
package vn.ralrerio.sdk.adnetwork.ads

import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView

import org.json.JSONObject

import vn.ralrerio.sdk.extension.isValidJSON

class JsBridge(private val webView: WebView, private val adView: AdView) {
    @JavascriptInterface fun onReceiveMessage(message: String) {
        if (!message.isValidJSON()) {
            return
        }
        val jsonObject = JSONObject(message)
        if (!jsonObject.has("action")) {
            return
        }
        adView.action = jsonObject.getString("action")
        if (adView.action == "close_ad") {
            webView.handler.post {
                hideView(adView)
            }
            adView.adListener.onAdClose()
        } else {
            adView.resizeAd()
        }
    }

    private fun hideView(view: AdView) {
        view.visibility = View.GONE
    }

}
