package vn.ralrerio.sdk.adnetwork.ads

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.annotation.Keep

import vn.ralrerio.sdk.MBF
import vn.ralrerio.sdk.adnetwork.api.ApiResult
import vn.ralrerio.sdk.adnetwork.models.bid.Bid
import vn.ralrerio.sdk.adnetwork.models.container.Inventory
import vn.ralrerio.sdk.extension.isTelevision

@Keep
class OpenAppAdView(context: Context, attributeSet: AttributeSet?) : BaseAdView(context, attributeSet) {

    private lateinit var webView: WebView
    /**
     * Resolved once, on first use, from the SDK's inventory list by this view's unitId; null when
     * no inventory carries that id.
     */
    private val inventory: Inventory? by lazy {
        MBF.getInstance(context).getAdNetworkInventories().find { it.id == unitId }
    }
    /**
     * Must be assigned before loadAd, since every result path and both JavaScript bridges call it
     * unguarded.
     */
    lateinit var listener: Listener

    interface Listener {
        fun onAdLoaded(webView: WebView)
        fun onAdFailedToLoad(adUnitID: Int, error: String)
        fun onMessage(message: String)
    }

    /**
     * Process ad requests with the specified configuration and handle the response.
     */
    private fun processAdRequest(adRequest: AdRequest, callback: (ApiResult<Bid>) -> Unit) {
        // A unit id of -1 sends no request; the listener hears of the missing unit id instead.
        if (unitId != -1) {
            val controller = AdController.getInstance(context)
            controller.requestAd(unitId ?: -1, size, AdType.BANNER, adRequest) { result -> callback(result) }
        } else {
            listener.onAdFailedToLoad(-1, "Load Ad failed: missing Ad unit ID")
        }
    }

    /**
     * Fetches the ad markup from the pass-back URL and shows it as HTML.
     * */
    private fun requestPassBack(adMarkup: String, adWidth: Int, bid: Bid) {
        val controller = AdController.getInstance(context)
        controller.fetchUrl(adMarkup) {
            when (it) {
                is ApiResult.Success -> {
                    // Stored in the field as well as passed on, so the last prepared WebView
                    // replaces any earlier one.
                    webView = prepareWebView(
                        context,
                        it.data,
                        bid.requestId ?: "",
                        bid.price,
                        adWidth
                    ) ?: return@fetchUrl
                    listener.onAdLoaded(webView)
                }
                is ApiResult.Error -> {
                    listener.onAdFailedToLoad(unitId ?: -1, "Load Ad failed: ${it.error.message}")

                }
            }
        }
    }


    private fun createHTML(adMarkup: String, adWidth: Int): String {
        return "<!DOCTYPE html><html><head>" +
            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"/>" +
            "<meta name=\"viewport\" content=\"width=$adWidth, shrink-to-fit=YES\">" +
            "</head><body style=\"margin: 0; padding: 0; background-color: #E6E6FA\">$adMarkup</body></html>"
    }


    @SuppressLint("ClickableViewAccessibility", "SetJavaScriptEnabled")
    private fun prepareWebView(
        context: Context,
        adMarkup: String,
        requestId: String,
        price: Float,
        adWidth: Int
    ): WebView? {
        val webView = WebView(context)
        // The bid's request id and price are substituted into the markup's {{REQUEST_ID}} and
        // {{AUCTION_PRICE}} placeholders before it is wrapped in HTML.
        val updateMarkup = adMarkup
            .replace("{{REQUEST_ID}}", requestId)
            .replace("{{AUCTION_PRICE}}", price.toString())

        val html = createHTML(updateMarkup, adWidth)

        try {
            webView.apply {
                with(settings) {
                    javaScriptEnabled = true
                    mediaPlaybackRequiresUserGesture = false

                    if (context.isTelevision()) {
                        useWideViewPort = true // Scale to fit in view
                        loadWithOverviewMode = true // Make native apps can see whole page
                    }
                }
                isVerticalScrollBarEnabled = false
                isHorizontalScrollBarEnabled = false
                // Returning true only for ACTION_MOVE consumes drags, so the ad cannot be scrolled
                // while taps still reach the page.
                setOnTouchListener { _, event -> (event.action == MotionEvent.ACTION_MOVE) }
                // A close call from the page's "Inject" object reaches the listener as an empty
                // message.
                addJavascriptInterface(CloseBridge { listener.onMessage("") }, "Inject")
                addJavascriptInterface(object {
                    @JavascriptInterface
                    fun onReceiveMessage(message: String) {
                        listener.onMessage(message)
                    }
                }, "Android")
                layoutParams =
                    FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                loadDataWithBaseURL(null, html, "text/html", null, null)
            }
        } catch (exception: Exception) {
            // The message text decides which failure is reported, and then null is returned so the
            // ad is not also reported loaded; an exception without a message reports nothing, and
            // the unloaded WebView is still returned.
            exception.message?.let { message ->
                when {
                    // Any message mentioning "WebView" is reported as a missing WebView.
                    message.contains("MissingWebViewPackageException") ||
                    message.contains("No WebView installed") ||
                    message.contains("WebView")
                    -> listener.onAdFailedToLoad(unitId ?: -1, "No WebView installed")
                    else -> listener.onAdFailedToLoad(unitId ?: -1, "Unknown Error")
                }
                return null
            }
        }
        return webView
    }

    /**
     * Clearing the size first lets adaptiveSize rebuild it from the inventory; with responsive off
     * the size is kept as it is.
     */
    override fun loadAd(adRequest: AdRequest) {
        // Reset the size when an inventory is configured for this unit and adaptiveSize rebuilds it.
        if (inventory != null && inventory!!.metadata.responsive != false) size = AdSize.EMPTY
        // Apply new size
        adaptiveSize(resources.displayMetrics.widthPixels)
        // Request ad
        processAdRequest(adRequest) { result ->
            when (result) {
                is ApiResult.Success -> {
                    val controller = AdController.getInstance(context)
                    val bid = result.data
                    val markup = bid.adm ?: ""
                    // A content string that is a valid URL is fetched as pass-back markup;
                    // anything else is rendered as HTML directly.
                    if (URLUtil.isValidUrl(markup)) {
                        requestPassBack(markup, size.width, bid)
                    } else {
                        // For HTML Markup
                        webView = prepareWebView(
                            context,
                            markup,
                            bid.requestId ?: "",
                            bid.price,
                            size.width
                        ) ?: return@processAdRequest
                        listener.onAdLoaded(webView)
                    }
                    // Send the viewable tracker once the bid is fetched
                    val tracker: String? = bid.extension?.trackerUrl
                    if (tracker != null) {
                        // Sent as soon as the bid succeeds, before any pass-back fetch finishes or
                        // fails.
                        controller.sendTracker(tracker, bid.requestId, AdTrackerType.VIEWABLE)
                    }
                }
                is ApiResult.Error -> {
                    listener.onAdFailedToLoad(unitId ?: -1, "Load Ad failed: ${result.error.message}")
                }
            }
        }
    }

    // Sizes the ad by the aspect ratio of the inventory unless responsive is turned off
    override fun adaptiveSize(width: Int) {
        if (inventory != null) {
            if (inventory!!.metadata.responsive == false) {
                return
            }
            // The inventory's height-to-width ratio scales the width in dp, e.g. 1080 px at
            // density 3.0 gives 360 dp, and a 250/300 ratio gives 300 dp height.
            val inViewProportion = inventory!!.metadata.height.toFloat() / inventory!!.metadata.width
            val inViewWidth = (width / context.resources.displayMetrics.density).toInt()
            val inViewHeight = (inViewProportion * inViewWidth).toInt()
            size = AdSize.forCustomBanner(inViewWidth, inViewHeight)
        }
    }
}
