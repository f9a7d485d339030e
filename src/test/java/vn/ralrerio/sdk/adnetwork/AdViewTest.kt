/*
 * Tests AdView banners against the server at standIn.base. Loading a unit sends one bid request to
 * the core, which reaches the DSP bidders. The winning markup goes into a WebView child, and the
 * listener hears loaded, failed or close. Robolectric's WebView runs no script, so the top-level
 * helpers play the page's part by hand: they finish the load, post messages to the "Android"
 * interface, call the "Inject" close bridge and simulate link taps. FullScreenAdTest reuses these
 * helpers and coreBidRequests.
 */
package vn.ralrerio.sdk.adnetwork

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import vn.ralrerio.sdk.R
import vn.ralrerio.sdk.adnetwork.ads.AdListener
import vn.ralrerio.sdk.adnetwork.ads.AdRequest
import vn.ralrerio.sdk.adnetwork.ads.AdSize
import vn.ralrerio.sdk.adnetwork.ads.AdView
import vn.ralrerio.sdk.adnetwork.ads.CloseBridge
import vn.ralrerio.sdk.app
import vn.ralrerio.sdk.setUpSdk
import vn.ralrerio.sdk.standIn
import vn.ralrerio.sdk.waitUntil

/** The page's part, which Robolectric's WebView can't play: its load finishes and its outerHTML is [html]. */
internal fun WebView.finishPage(html: String = shadowOf(this).lastLoadDataWithBaseURL.data) {
    // Calls onPageStarted, then onPageFinished, on the view's client, then answers the
    // evaluateJavascript callback with html. The default html is the data last loaded, so the page
    // reads as having content.
    val page = shadowOf(this)
    page.webViewClient.onPageStarted(this, null, null)
    page.webViewClient.onPageFinished(this, null)
    // The callback is read after onPageFinished has run, so a script evaluation started inside
    // onPageFinished is the one that gets html.
    page.lastEvaluatedJavascriptCallback.onReceiveValue(html)
}

/** The page posts [message] to its Android interface. */
internal fun WebView.postMessage(message: String) = shadowOf(this).getJavascriptInterface("Android").let {
    // Finds onReceiveMessage by name through reflection, so it works whatever class the interface
    // object has. Renaming that method breaks it at run time.
    it.javaClass.getMethod("onReceiveMessage", String::class.java).apply { isAccessible = true }.invoke(it, message)
}

/**
 * Calls close on the CloseBridge directly, as page script would.
 */
internal fun WebView.injectClose() = (shadowOf(this).getJavascriptInterface("Inject") as CloseBridge).close()

/**
 * Hands the client a main-frame GET with a user gesture, as a tap on a link would. The result is
 * whatever shouldOverrideUrlLoading returns.
 */
internal fun WebView.click(url: String) = shadowOf(this).webViewClient.shouldOverrideUrlLoading(this, object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
})

/** The bid requests sent to the core, as parsed JSON. */
internal fun coreBidRequests(): List<JsonObject> =
    standIn.hits("/adnetwork/bid").map { JsonParser.parseString(it.body).asJsonObject }

/**
 * The banner object of the first impression. It throws if the request has no imp or no banner.
 */
internal fun JsonObject.banner(): JsonObject = getAsJsonArray("imp")[0].asJsonObject.getAsJsonObject("banner")

/** Robolectric's WebView has no provider, so its handler is null; a device's posts to the main thread. */
@Implements(WebView::class)
class WebViewWithHandler : ShadowWebView() {
    // Robolectric calls this in place of WebView.getHandler, so work posted through the view's
    // handler runs on the main looper.
    @Implementation
    fun getHandler() = Handler(Looper.getMainLooper())
}

@RunWith(RobolectricTestRunner::class)
class AdViewTest {
    /**
     * Listener events from every AdView in a test, in arrival order, such as "loaded 101".
     */
    private val calls = mutableListOf<String>()

    /**
     * The unit id and the "banner" size come through the acAdUnitId and acAdSize attributes, as a
     * layout file would supply them.
     */
    private fun adView(unitId: Int) = AdView(
        app, Robolectric.buildAttributeSet().addAttribute(R.attr.acAdUnitId, "$unitId")
            .addAttribute(R.attr.acAdSize, "banner").build()
    ).apply {
        adListener = object : AdListener {
            override fun onAdLoaded(adUnitID: Int) { calls += "loaded $adUnitID" }
            override fun onAdClose() { calls += "close" }
            override fun onAdFailedToLoad(adUnitID: Int, error: String) { calls += "failed $adUnitID: $error" }
        }
    }

    private fun AdView.load(): AdView = apply { loadAd(AdRequest.Builder().build()) }

    private fun AdView.page(): WebView {
        // The WebView child is added asynchronously once the auction completes.
        waitUntil { childCount > 0 }
        return getChildAt(0) as WebView
    }

    @Test
    fun bannerFromALayoutShowsTheHighestBidAboveTheFloor() {
        setUpSdk()
        val view = adView(101)
        val page = view.load().page()

        // Only one request goes to the core, and both DSP bidders are then hit; the bidder query
        // parameter tells them apart.
        assertEquals(listOf("core"), standIn.hits("/adnetwork/bid").map { it.query["bidder"] })
        assertEquals(listOf("dsp-high", "dsp-low"), standIn.hits("/dsp/bid").map { it.query["bidder"] })
        val requestId = coreBidRequests().single()["id"].asString
        val html = shadowOf(page).lastLoadDataWithBaseURL.data
        // dsp-high's 3.0 bid wins, and its creative iframe carries the core request's id as rid.
        assertTrue(html, html.contains("Ad by dsp-high for 3.0</a><iframe src=\"${standIn.base}/creative?rid=$requestId\""))
        waitUntil { standIn.hits("/track/viewable").isNotEmpty() }
        // The viewable tracker's query holds exactly the winning bidder and the request id.
        assertEquals(mapOf("bidder" to "dsp-high", "rid" to requestId), standIn.hits("/track/viewable").single().query)

        page.finishPage()
        assertEquals(listOf("loaded 101"), calls)
        // Drawing into a 320x50 bitmap must not throw with the page in place.
        view.draw(Canvas(Bitmap.createBitmap(320, 50, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun failuresReachTheListenerAndPassbackOrUrlMarkupIsFetched() {
        setUpSdk()
        // Each unit maps to the reason the listener must report after the "Load Ad failed: "
        // prefix.
        val errors = mapOf(
            999 to "Couldn't find any inventory",
            105 to "Inventory not support this format: banner",
            106 to "No available ads"
        )
        for ((unit, error) in errors) {
            adView(unit).load()
            // removeAt(0) consumes the event, so each unit's wait starts from an empty list.
            waitUntil { calls.isNotEmpty() }
            assertEquals("failed $unit: Load Ad failed: $error", calls.removeAt(0))
        }

        for ((unit, text) in mapOf(102 to "Ad by passback", 108 to "Ad by url-markup")) {
            val page = adView(unit).load().page()
            assertTrue(shadowOf(page).lastLoadDataWithBaseURL.data.contains(text))
            page.finishPage()
            assertEquals("loaded $unit", calls.removeAt(0))
        }
        // Only unit 102 fetched passback markup, and one fetch went to /markup/, so each fallback
        // path ran once.
        assertEquals(listOf("/passback/102"), standIn.hits("/passback/").map { it.path })
        assertEquals(1, standIn.hits("/markup/").size)
    }

    /**
     * WebViewWithHandler gives the page a handler on the main looper, so posted page messages
     * reach the view.
     */
    @Test
    @Config(shadows = [WebViewWithHandler::class])
    fun pageMessagesCloseOrRelayTheBannerOut() {
        setUpSdk()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = adView(101).also { activity.setContentView(it) }
        val page = view.load().page()
        page.finishPage()
        // The loaded banner starts at height 50.
        waitUntil { view.height == 50 }

        page.postMessage("""{"action":"collapse"}""")
        // collapse resizes the banner to 35% of the content area, rounded down, e.g. an 800 px
        // content height gives 280.
        waitUntil { view.height == activity.findViewById<View>(android.R.id.content).height * 35 / 100 }

        page.postMessage("""{"action":"close_ad"}""")
        // close_ad hides the view with GONE and reports close once.
        waitUntil { view.visibility == View.GONE }
        assertEquals(listOf("loaded 101", "close"), calls)

        // Made visible again so the close bridge's effect can be seen.
        view.visibility = View.VISIBLE
        page.injectClose()
        waitUntil { view.visibility == View.GONE }
    }

    @Test
    fun sizeFollowsTheWidthOrAsksForTheInventorysFormats() {
        setUpSdk()
        val view = adView(101)
        // adaptiveSize takes pixels, so multiplying by density passes 640 dp. The height 100
        // matches 320x50 scaled to a 640 width.
        view.adaptiveSize((640 * app.resources.displayMetrics.density).toInt())
        waitUntil { view.size.width == 640 }
        assertEquals(100, view.size.height)

        // With an EMPTY size, the request lists the inventory's formats instead of one width and
        // height.
        view.size = AdSize.EMPTY
        view.load().page()
        assertEquals("""[{"w":320,"h":50},{"w":300,"h":250}]""", coreBidRequests().single().banner()["format"].toString())
    }
}
