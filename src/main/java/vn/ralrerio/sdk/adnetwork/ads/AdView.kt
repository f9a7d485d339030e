/*
 * Shows a banner ad inside a WebView that it builds itself. loadAd asks AdController for a bid and
 * hands the answer to BidLoadCallback, which ends in attachView with the ad markup. attachView
 * fills in placeholders, wraps the markup in an HTML page, and registers two JavaScript
 * interfaces, "Inject" for closing and "Android" for messages. It then loads the page and decides
 * after the page finishes whether the ad rendered. adListener receives load, failure and close
 * events, and inventory (resolved from unitId) controls the close button and adaptive sizing.
 */
package vn.ralrerio.sdk.adnetwork.ads

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.annotation.Keep

import vn.ralrerio.sdk.adnetwork.models.container.Inventory

@Keep
class AdView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null) :
    BaseAdView(context, attributeSet) {

    /**
     * Resolved once, on first access, to the inventory whose id equals unitId at that moment; it
     * stays null when none matches and is not re-resolved if unitId changes later.
     */
    private val inventory: Inventory? by lazy {
        InventoryLookup(context, this).invoke()
    }
    private lateinit var webView: WebView
    /**
     * Main-looper handler: size changes and layout requests are posted here because some callers,
     * such as JavaScript interface methods, run off the UI thread.
     */
    private var handler = Handler(Looper.getMainLooper())

    /**
     * Default listener ignores every event, so the code can call it without null checks until a
     * caller assigns its own.
     */
    var adListener: AdListener = object : AdListener {
        override fun onAdLoaded(adId: Int) {
        }

        override fun onAdFailedToLoad(adId: Int, error: String) {
        }

        override fun onAdClose() {
        }
    }

    @Keep
    override fun loadAd(adRequest: AdRequest) {
        // Copied into locals so the null check below smart-casts id; a mutable property could not
        // be smart-cast.
        val id = unitId
        val size = size
        if (id != null) {
            val controller =
                AdController.getInstance(context)
            // The result arrives in BidLoadCallback, which either fetches markup from a URL or
            // calls attachView directly.
            controller.requestAd(
                zoneId = id,
                adSize = size,
                adType = type,
                adRequest = adRequest,
                callback = BidLoadCallback(controller, this)
            )
        } else {
            val errorMessage = "Load Ad failed: missing Ad unit ID or size";
            if (unitId != null) {
                adListener.onAdFailedToLoad(unitId!!, errorMessage)
            } else {
                // -1 is reported as the ad id when no unit id is set.
                adListener.onAdFailedToLoad(-1, errorMessage)
            }
        }
    }

    @Keep
    override fun adaptiveSize(width: Int) {
        // Without a matching inventory the requested width is ignored and the size is left
        // unchanged.
        inventory?.let {
            // Converts pixels to density-independent units, e.g. 1080 px at density 3.0 gives 360.
            val sizePx = width / context.resources.displayMetrics.density
            val adWidth = sizePx.toInt()
            // Keeps the current aspect ratio: from 320x50, a width of 360 gives 360 * (50 / 320) =
            // 56.25, truncated to 56.
            val adHeight = (adWidth * (size.height.toFloat() / size.width)).toInt()
            // The size is assigned on the main thread through the handler.
            handler.post {
                size = AdSize.forCustomBanner(adWidth, adHeight)
            }
        }
    }

    internal fun resizeAd() {
        handler.post { requestLayout() }
    }

    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    internal fun attachView(adMarkup: String, requestId: String, price: Float) {
        // Placeholders are substituted before wrapping, e.g. a price of 1.5f is inserted as "1.5".
        val baseHtml = adMarkup.replace("{{REQUEST_ID}}", requestId)
            .replace("{{AUCTION_PRICE}}", price.toString())
        val html = createHTML(baseHtml)
        try {
            // A new WebView is created on each call and stored in the lateinit field that the
            // client callbacks below read.
            webView = WebView(context).apply {
                setBackgroundColor(Color.TRANSPARENT)
            }
            webView.webViewClient = object : WebViewClient() {
                private fun handleHtml(view: AdView, html: String) {
                    // The page counts as rendered when its final outerHTML contains "iframe" or
                    // "adspace"; otherwise the view is hidden and a failure is reported.
                    if (html.contains("iframe") || html.contains("adspace")) {
                        view.adListener.onAdLoaded(view.unitId ?: -1)
                    } else {
                        view.visibility = GONE
                        view.adListener.onAdFailedToLoad(
                            view.unitId ?: -1,
                            "Ad do not rendered successfully"
                        )
                    }
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    // Every navigation is cancelled inside the WebView by returning true. The URL
                    // opens in an external activity only when shouldOverrideOnAdClicked agrees,
                    // NEW_TASK lets a non-Activity context start it, and a missing handler is
                    // ignored.
                    request?.let {
                        if (adListener.shouldOverrideOnAdClicked(this@AdView, it.url)) {
                            val intent = Intent(Intent.ACTION_VIEW, it.url).apply {
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            }
                            try { context.startActivity(intent) } catch (_: ActivityNotFoundException) {}
                        }
                    }
                    return true
                }

                // Older string-based callback with the same cancel-and-open-externally behaviour.
                @Deprecated("Deprecated in Java") override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    url: String?
                ): Boolean {
                    if (adListener.shouldOverrideOnAdClicked(this@AdView, Uri.parse(url))) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                        try { context.startActivity(intent) } catch (_: ActivityNotFoundException) {}
                    }
                    return true
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    // Forwards window message events to the "Android" bridge; the same listener is
                    // injected again when the page finishes.
                    webView.loadUrl("javascript:window.addEventListener('message', function(event) { Android.onReceiveMessage(event.data); });")
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    webView.loadUrl("javascript:window.addEventListener('message', function(event) { Android.onReceiveMessage(event.data); });")
                    // The outerHTML comes back as a JSON-encoded string, so the substring checks
                    // in handleHtml still match.
                    webView.evaluateJavascript("(function() { return document.documentElement.outerHTML; })();") {
                        handleHtml(this@AdView, it)
                    }
                }
            }

            webView.apply {
                settings.javaScriptEnabled =
                    true
                settings.mediaPlaybackRequiresUserGesture = false
                isVerticalScrollBarEnabled = false
                isHorizontalScrollBarEnabled = false
                // Consumes move events so the ad cannot be scrolled or dragged; taps and other
                // events pass through.
                setOnTouchListener { v, event ->
                    if (event.action == MotionEvent.ACTION_MOVE) {
                        true
                    } else {
                        false
                    }
                }
                // "Inject" is the object the close-button script calls; its close hides this view
                // through HideAdAction.
                addJavascriptInterface(CloseBridge(HideAdAction(this, this@AdView)), "Inject")

                // "Android" receives the forwarded message data, which JsBridge handles.
                addJavascriptInterface(JsBridge(this, this@AdView), "Android")
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                ).apply {
                    gravity = Gravity.BOTTOM
                }
            }.loadDataWithBaseURL(null, html, "text/html", null, null)
            // The view is added only after loading starts; if building the WebView throws, nothing
            // is added.
            addView(webView)

        } catch (e: Exception) {
            // Failures are classified by message text; an exception with a null message produces
            // no listener callback.
            val message = e.message
            if (message != null) {
                if (message.contains("MissingWebViewPackageException") || message.contains("No WebView installed") || message.contains(
                        "WebView"
                    )
                ) {
                    adListener.onAdFailedToLoad(unitId!!, "No WebView installed")
                } else {
                    adListener.onAdFailedToLoad(unitId!!, "Unknown Error")
                }
            }
        }


    }

    private fun createHTML(adMarkup: String): String {
        // The close-button script is included only when a matching inventory exists.
        val closeScript = if (inventory == null) {
            ""
        } else {
            closeScript()
        }
        // The viewport width is this view's width when the page is built.
        return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"/><meta name=\"viewport\" content=\"width=${width}, shrink-to-fit=YES\">" + closeScript + "</head>" +
                "<body style=\"margin: 0; padding: 0;\">" + adMarkup + "</body></html>"
    }

    private fun closeScript(): String {
        inventory?.apply {
            // A null adClose counts as off, so only an explicit true adds the button.
            if (metadata.adClose != true) {
                return ""
            }
            val adCloseDelay = metadata.adCloseDelay
            // On window load, a 20x20 close image is appended at the top-left of the first div
            // inside adspace after adCloseDelay seconds (2 when unset), and clicking it calls
            // Inject.close().
            return "<script>function showAdClose(delay = 0) {" + "  const closeImage = document.createElement(\"img\");" + "  closeImage.width = 20;" + "  closeImage.height = 20;" + "  closeImage.style.position = \"absolute\";" + "  closeImage.style.top = \"2px\";" + "  closeImage.style.left = \"2px\";" + "  closeImage.style.cursor = \"pointer\";" + "  closeImage.src = `data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAMAAABg3Am1AAAAmVBMVEVHcEwAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAD///8EBAT6+vpycnL4+Ph3d3fy8vL29vZlZWVqamr8/PyAgIDq6upFRUUaGhpSUlItLS2cnJyRkZFZWVnU1NSDg4MyMjKEhITf398TExMkJCTf5nprAAAAF3RSTlMA+AkrcmXe5P7yWLnrxCPbljqIrhIyfJEh/8cAAAHUSURBVEjHlVbXgoMgEERjjZqYunjWeKbncuX/P+6EWBBRw74JMwJbZhchztSZ7nuGrSi24fn6TkXjttA3pgKNBaajLcbg6yX0zFjPBuBbzQChmfutCL9zLBgyb9XHzw0YNsvUebxuw6jZmhweQOkw5gQfXM7HUx95Op6fATmDudWO3P/3VuTRIws4/P0R5cWV/MhsXr51yP9vmFgSdhlZQpevZNWrvasRfz4LuoPTDqPC4+RIvvZVfKlD7xj3GTUe4wON4I4S1nTvnPcZhwaPM7rg0wNe+fP302ymccDji8srSUha6VVGHFKOweA/4urMMhjqpk7luMtg8d/1JUtHzUwQMkIG/9W4wV0hva0XlhFFIjxYGvIZr7OMlvrJBCbYIIeNaxCmo3iwPNQtyh6jiy8fgVwYY/B4UFCvEML2uTjn8WDJE6SvJP3orlvjCbeCNx04NtAAG/nUGEo+YbKS5JNLb0dlCqi9xKtIBwpIVKJVUWfiEh0RgUwoAtUREjLTFbJkWsg4qYRpqWzE+ONNMS7lnubsoNxfeLlvG0rwZkMpGa5cy5poimDO5dqusxI39qUYbogb+2t0sCRGB8FwopiOvpiYZ+j4s3Rt2yXjz6w3/vwD79+qJrKCwKwAAAAASUVORK5CYII=`;" + "  closeImage.addEventListener(\"click\", function() {" + "    if (Inject) {" + "       Inject.close();" + "    }" + "  });" + "  const adspace = document.querySelector(\"adspace>div\");" + "  if (adspace) {" + "    setTimeout(() => {" + "      adspace.appendChild(closeImage);" + "    }, delay * 1000);" + "  }" + "}" + "window.onload = (event) => {" + "  showAdClose(" + (adCloseDelay ?: 2) + ");};" + "</script>"
        }
        // Reached only when inventory is null.
        return ""
    }
}
