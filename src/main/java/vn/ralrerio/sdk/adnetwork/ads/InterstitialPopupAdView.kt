/*
 * Shows an interstitial popup ad by requesting a bid for this view's unit id and rendering the
 * returned markup in a WebView that fills its parent. When the bid's markup is a valid URL, it is
 * fetched first (a passback), and the fetched HTML is rendered instead. The markup is wrapped in a
 * minimal HTML page, and its request-id and price macros are filled in. Results reach the host
 * only through `listener`: a loaded WebView, a failure reason, or messages posted by the page's
 * JavaScript.
 */
package vn.ralrerio.sdk.adnetwork.ads

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.annotation.Keep
import vn.ralrerio.sdk.MBF
import vn.ralrerio.sdk.adnetwork.api.ApiResult
import vn.ralrerio.sdk.adnetwork.models.bid.Bid
import vn.ralrerio.sdk.adnetwork.models.container.Inventory

/**
 * Interstitial popup ad view backed by a WebView
 * */
@Keep
class InterstitialPopupAdView(context: Context, attributeSet: AttributeSet?) : BaseAdView(context, attributeSet) {

    /**
     * Must be assigned before `loadAd`, since every callback path reads it and would otherwise
     * throw `UninitializedPropertyAccessException`.
     */
    lateinit var listener: InterstitialPopupAdListener
    /**
     * Replaced on each successful load or passback fetch.
     */
    private lateinit var webView: WebView

    /**
     * Resolved once, on first access, against the `unitId` current at that moment; it is null when
     * no inventory has a matching id.
     */
    private val inventory: Inventory? by lazy { MBF.getInstance(context).getAdNetworkInventories().find { it.id == unitId } }

    /**
     * Load Ad for the unit id of this view
     *
     * @param adRequest
     *  */
    override fun loadAd(adRequest: AdRequest) {
        // Forces the request and the HTML viewport width to use the `EMPTY` size, because
        // `adaptiveSize` never changes it.
        size = AdSize.EMPTY
        processAdRequest(adRequest) {
            when (it) {
                is ApiResult.Success -> {
                    val adController = AdController.getInstance(context)
                    val adMarkup = it.data.adm

                    if (URLUtil.isValidUrl(adMarkup)) {
                        // The passback URL is fetched, and the listener hears about it only once
                        // that fetch finishes.
                        requestPassBack(adMarkup ?: "", size.width, it.data)
                    } else {
                        webView = prepareWebView(context, adMarkup ?: "", it.data.requestId ?: "", it.data.price, size.width)
                        listener.onAdLoaded(webView)
                    }

                    // Send Viewable
                    val extension = it.data.extension
                    val trackerUrl = extension?.trackerUrl
                    // The viewable tracker fires as soon as the bid arrives, whichever branch
                    // rendered the markup and whatever its outcome.
                    if (extension != null && trackerUrl != null) {
                        adController.sendTracker(trackerUrl, it.data.requestId, AdTrackerType.VIEWABLE)
                    }
                }
                is ApiResult.Error -> {
                    val errorMessage = "Load Ad failed: ${it.error.message}"
                    listener.onAdFailedToLoad(unitId ?: -1, errorMessage)
                }
            }
        }
    }

    /**
     * The given width is ignored.
     */
    override fun adaptiveSize(width: Int) {}

    // A unit id of -1 means no request is made; a missing unit id is sent as -1
    private fun processAdRequest(adRequest: AdRequest, callback: (result: ApiResult<Bid>) -> Unit) = adRequest.let {
        // Because a unit id of -1 skips the request, the callback never runs, and `listener`
        // receives neither success nor failure.
        if (unitId != -1) {
            val adController = AdController.getInstance(context)
            // The popup is requested with the banner ad type.
            adController.requestAd(unitId ?: -1, size, AdType.BANNER, it) { res -> callback(res) }
        }
    }

    private fun requestPassBack(adMarkup: String, width: Int, bid: Bid) {
        val adController = AdController.getInstance(context)
        adController.fetchUrl(adMarkup) { result ->
            when (result) {
                is ApiResult.Success -> {
                    webView = prepareWebView(context, result.data, bid.requestId ?: "", bid.price, width)
                    listener.onAdLoaded(webView)
                }
                is ApiResult.Error -> {
                    val errorMessage = "Load Ad failed: ${result.error.message}"
                    listener.onAdFailedToLoad(unitId ?: -1, errorMessage)
                }
            }
        }
    }

    private fun createHTML(adMarkup: String, width: Int): String {
        val builder = StringBuilder()
        builder.apply {
            append("<!DOCTYPE html>")
            append("<html>")
            append("<head>")
            append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"/>")
            // With a width of 320, for example, this emits `width=320, shrink-to-fit=YES` after
            // the device-width viewport tag.
            append("<meta name=\"viewport\" content=\"width=${width}, shrink-to-fit=YES\">")
            append("")
            append("</head>")
            append("<body style=\"margin: 0; padding: 0; background-color: #E6E6FA\">")
            append(adMarkup)
            append("</body>")
            append("</html>")
        }
        return builder.toString()
    }

    @SuppressLint("ClickableViewAccessibility", "SetJavaScriptEnabled")
    private fun prepareWebView(context: Context, adMarkup: String, requestId: String, price: Float, width: Int): WebView = WebView(context).apply {
        // The macros are replaced before wrapping; a price of `1.5f`, for example, becomes the
        // text `1.5`.
        val markup = createHTML(adMarkup.replace("{{REQUEST_ID}}", requestId).replace("{{AUCTION_PRICE}}", price.toString()), width)

        try {
            settings.apply {
                javaScriptEnabled = true
                mediaPlaybackRequiresUserGesture = false
                domStorageEnabled = true
            }

            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false

            // Returning true for `ACTION_MOVE` consumes drags so the page cannot scroll, while
            // taps and other actions still reach the WebView.
            setOnTouchListener { _, event ->
                when (event.action) {
                    MotionEvent.ACTION_MOVE -> true
                    else -> false
                }
            }

            // Javascript bridge that forwards an empty message to the listener
            addJavascriptInterface(CloseBridge { listener.onJsMessage("") }, "Inject")
            // Page scripts can call `Android.onReceiveMessage(msg)` to pass `msg` unchanged to the
            // listener.
            addJavascriptInterface(object {
                @JavascriptInterface
                @Suppress("UNUSED")
                fun onReceiveMessage(message: String) {
                    listener.onJsMessage(message)
                }
            }, "Android")
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            // A null base URL loads the page with no origin of its own, so relative links in the
            // markup have nothing to resolve against.
            loadDataWithBaseURL(null, markup, "text/html", null, null)
        } catch (ex: Exception) {
            // An exception whose message is null produces no listener callback. Any message
            // mentioning WebView is reported as "No WebView installed", and every other exception
            // is reported as "Unknown Error".
            when {
                ex.message == null -> {}
                ex.message?.contains("MissingWebViewPackageException") == true -> listener.onAdFailedToLoad(unitId ?: -1, "No WebView installed")
                ex.message?.contains("No WebView installed") == true -> listener.onAdFailedToLoad(unitId ?: -1, "No WebView installed")
                ex.message?.contains("WebView") == true -> listener.onAdFailedToLoad(unitId ?: -1, "No WebView installed")
                else -> listener.onAdFailedToLoad(unitId ?: -1, "Unknown Error")
            }
        }
    }

    interface InterstitialPopupAdListener {
        fun onAdLoaded(view: WebView)

        /**
         * `id` is the view's `unitId`, or -1 when that is null.
         */
        fun onAdFailedToLoad(id: Int, reason: String)

        /**
         * This receives the empty string from the `Inject` bridge, or the page's own text from the
         * `Android` bridge.
         */
        fun onJsMessage(message: String)
    }
}
