/*
 * Robolectric tests that load video ads through VideoAdLoader and VideoAdView and then read
 * standIn's recorded hits to check the bid request, the VAST fetch and the viewable tracker the
 * SDK sent. Each test calls setUpSdk first. It then uses waitUntil to wait for the asynchronous
 * listener callbacks before asserting. Results turns each load outcome into one string, so
 * outcomes can be compared as lists. The player web view's client callbacks are called by hand.
 */
package vn.ralrerio.sdk.adnetwork

import android.util.Base64
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vn.ralrerio.sdk.R
import vn.ralrerio.sdk.adnetwork.ads.AdController
import vn.ralrerio.sdk.adnetwork.ads.AdRequest
import vn.ralrerio.sdk.adnetwork.ads.VideoAdListener
import vn.ralrerio.sdk.adnetwork.ads.VideoAdLoader
import vn.ralrerio.sdk.adnetwork.ads.VideoAdView
import vn.ralrerio.sdk.adnetwork.ads.VideoWebView
import vn.ralrerio.sdk.adnetwork.api.ApiResult
import vn.ralrerio.sdk.app
import vn.ralrerio.sdk.setUpSdk
import vn.ralrerio.sdk.standIn
import vn.ralrerio.sdk.waitUntil

@RunWith(RobolectricTestRunner::class)
class VideoAdTest {

    /** Records the one result a load reports: "loaded <unit> <adm>" or "failed <unit> <error>". */
    private class Results : VideoAdListener {
        val all = mutableListOf<String>()
        /**
         * The VAST tag URL goes into the string, and the tests get it back by stripping the
         * "loaded <unit> " prefix.
         */
        override fun onVideoAdLoaded(adUnitID: Int, vastTagUrl: String) { all += "loaded $adUnitID $vastTagUrl" }
        override fun onVideoAdFailedToLoad(adUnitID: Int, error: String) { all += "failed $adUnitID $error" }
        /**
         * Video events are dropped, so all holds only load outcomes.
         */
        override fun onVideoEvent(event: String) {}
    }

    @Test
    fun loaderRequestsAVideoImpressionFromTheInventoryAndHandsOnTheAdm() {
        setUpSdk()
        val results = Results()
        // The listener is set in apply before loadAd, so the outcome reaches Results.
        VideoAdLoader(app, 105, null).apply { listener = results }.loadAd(AdRequest.Builder().build())
        waitUntil { results.all.isNotEmpty() }

        // The message argument shows the actual string on failure. The pattern needs a name of hex
        // digits and dashes, such as a UUID, ending in .xml under /vast/.
        assertTrue(results.all.single(), results.all.single().matches(Regex("loaded 105 ${standIn.base}/vast/[-0-9a-f]+\\.xml")))
        // single() also asserts that this load sent exactly one request to /adnetwork/bid.
        val video = JsonParser.parseString(standIn.hits("/adnetwork/bid").single().body).asJsonObject
            .getAsJsonArray("imp")[0].asJsonObject.getAsJsonObject("video")
        // The object is compared as text, so both the values and the field order of the video
        // object must match.
        assertEquals("""{"mimes":["video/mp4"],"minduration":5,"maxduration":30,"protocols":[2,3,7],"w":640,"h":360,""" +
            """"linearity":1,"skip":0,"loop":0}""", video.toString())

        // A banner inventory refuses a video request.
        results.all.clear()
        VideoAdLoader(app, 101, null).apply { listener = results }.loadAd(AdRequest.Builder().build())
        waitUntil { results.all.isNotEmpty() }
        assertEquals(listOf("failed 101 Load Ad failed: Inventory not support this format: video"), results.all)
    }

    @Test
    fun viewPlaysTheFetchedVastInItsPlayerPage() {
        setUpSdk()
        val results = Results()
        // The unit id arrives as a string attribute, the way a layout would supply it.
        val attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.acAdUnitId, "105").build()
        val view = VideoAdView(app, attributes).apply { videoAdListener = results }
        view.loadAd(AdRequest.Builder().build())
        // The viewable hit can arrive after the load callback, so the wait covers both.
        waitUntil { results.all.isNotEmpty() && standIn.hits("/track/viewable").isNotEmpty() }

        val adm = results.all.single().removePrefix("loaded 105 ")
        assertTrue(adm, adm.startsWith("${standIn.base}/vast/"))
        // single() shows the view fetched the VAST URL exactly once, and base plus the recorded
        // path rebuilds the whole adm.
        assertEquals(adm, standIn.base + standIn.hits("/vast/").single().path)
        val rid = JsonParser.parseString(standIn.hits("/adnetwork/bid").single().body).asJsonObject["id"].asString
        // The viewable hit carries the bid request's id as rid, which ties the tracker to its
        // auction.
        assertEquals(rid, standIn.hits("/track/viewable").single().query["rid"])

        // The player web view is the view's first child.
        val webView = view.getChildAt(0) as VideoWebView
        val page = shadowOf(webView)
        assertEquals("file:///android_asset/aiactiv_vast_player.html", page.lastLoadedUrl)
        // The shadow runs no page; the engine's part is to call onPageFinished once it has loaded.
        page.webViewClient.onPageFinished(webView, page.lastLoadedUrl)
        // The VAST travels Base64-encoded inside a single-quoted JavaScript argument. NO_WRAP
        // keeps it on one line, and matchEntire requires the whole evaluated string.
        val injected = Regex("javascript:window.createVastPlayer\\('(.+)'\\)").matchEntire(page.lastEvaluatedJavascript)!!
        // The decoded text equals standIn.vast(), so the fetched VAST reaches the player
        // unchanged.
        assertEquals(standIn.vast(), String(Base64.decode(injected.groupValues[1], Base64.NO_WRAP)))

        // The page reports AdLoaded by navigating to video://; the view then starts playback.
        val adLoaded = "video://" + Base64.encodeToString("""{"event":"AdLoaded"}""".toByteArray(), Base64.NO_WRAP)
        // The String overload of shouldOverrideUrlLoading is deprecated in the Android API.
        @Suppress("DEPRECATION")
        assertTrue(page.webViewClient.shouldOverrideUrlLoading(webView, adLoaded))
        assertEquals("javascript:window.playAd()", page.lastEvaluatedJavascript)
    }

    @Test
    fun viewRefusesMarkupThatIsNotAUrlAndAMissingUnit() {
        setUpSdk()
        val results = Results()
        // With null attributes, the unit is set in code.
        val view = VideoAdView(app, null).apply { videoAdListener = results; unitId = 112 }
        view.loadAd(AdRequest.Builder().build())
        waitUntil { results.all.isNotEmpty() }
        // Unit 112's markup is not a URL, so the load fails.
        assertEquals(listOf("failed 112 Load Ad failed: AdMarkup is invalid"), results.all)
        // On failure no player view is added.
        assertEquals(0, view.childCount)

        results.all.clear()
        view.unitId = null
        view.loadAd(AdRequest.Builder().build())
        // There is no wait here: the missing unit is reported synchronously, with -1 in place of a
        // unit id.
        assertEquals(listOf("failed -1 Load Ad failed: missing Ad unit ID"), results.all)

        // Only an ad that is shown reports viewable, and a new load replaces the earlier player.
        view.unitId = 105
        // The expected 3 results are the -1 failure plus the two loads. The expected 2 viewable
        // hits are one per shown ad.
        repeat(2) { view.loadAd(AdRequest.Builder().build()) }
        waitUntil { results.all.size == 3 && standIn.hits("/track/viewable").size == 2 }
        assertEquals(listOf("core", "core"), standIn.hits("/track/viewable").map { it.query["bidder"] })
        // After two loads only one player remains.
        assertEquals(1, view.childCount)

        // A VAST URL that answers with an error page is a failure, not the VAST.
        val fetched = mutableListOf<ApiResult<String>>()
        // fetchUrl hands its ApiResult to the callback asynchronously.
        AdController.getInstance(app).fetchUrl("${standIn.base}/gone/vast.xml") { fetched += it }
        waitUntil { fetched.isNotEmpty() }
        assertTrue(fetched.single() is ApiResult.Error)
    }
}
