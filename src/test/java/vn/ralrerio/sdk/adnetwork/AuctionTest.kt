/*
 * Tests the auction behind banner loads: ad events are queued on disk and sent in a batch, a
 * blacklisted client sends no bid, a direct deal wins alone, bids below the floor are dropped, and
 * a bidder's error status gives no bid response. load() is the shared driver. It builds an AdView
 * for a unit, waits until a WebView child appears or the listener reports a failure, and returns
 * either the error text or the loaded markup, so each test asserts on one string.
 */
package vn.ralrerio.sdk.adnetwork

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vn.ralrerio.sdk.adnetwork.ads.AdListener
import vn.ralrerio.sdk.adnetwork.ads.AdRequest
import vn.ralrerio.sdk.adnetwork.ads.AdView
import vn.ralrerio.sdk.adnetwork.api.AdNetworkApi
import vn.ralrerio.sdk.adnetwork.api.BidRequestCollector
import vn.ralrerio.sdk.adnetwork.api.BidResponse
import vn.ralrerio.sdk.adnetwork.api.Endpoint
import vn.ralrerio.sdk.MBF
import vn.ralrerio.sdk.internal.BatchDispatcher
import vn.ralrerio.sdk.internal.network.ApiResponse
import vn.ralrerio.sdk.app
import vn.ralrerio.sdk.internal.io.QueueFile
import vn.ralrerio.sdk.setUpSdk
import vn.ralrerio.sdk.standIn
import vn.ralrerio.sdk.waitUntil

@RunWith(RobolectricTestRunner::class)
class AuctionTest {
    /**
     * Failure messages from the listener. load() removes the one it returns, so the list is empty
     * between loads.
     */
    private val results = mutableListOf<String>()

    /** Loads a banner of [unitId]; its result is the markup it shows or the error it reports. */
    private fun load(unitId: Int): String {
        val view = AdView(app).apply {
            this.unitId = unitId
            adListener = object : AdListener {
                override fun onAdLoaded(adUnitID: Int) {}
                override fun onAdClose() {}
                override fun onAdFailedToLoad(adUnitID: Int, error: String) { results += error }
            }
        }
        view.loadAd(AdRequest.Builder().build())
        waitUntil { view.childCount > 0 || results.isNotEmpty() }
        // A failure takes precedence when both a failure and a child are present.
        return results.removeLastOrNull() ?: shadowOf(view.getChildAt(0) as android.webkit.WebView).lastLoadDataWithBaseURL.data
    }

    @Test
    fun adEventsAreKeptOnDiskAndSentInABatchOfTwenty() {
        setUpSdk()
        val file = File(app.getDir("aiactiv-disk-queue", Context.MODE_PRIVATE), "test-key-adnetwork")
        // Opens the queue file, reads its element count and closes it again on each call.
        fun queued() = QueueFile(file).run { size().also { close() } }
        // Only batches whose typeSDK is adNetwork are counted.
        fun adBatches() = standIn.batches().filter { it["typeSDK"]?.asString == "adNetwork" }

        repeat(3) { load(106) }
        load(101)
        // Traced: each unit 106 load queues one request and one error, which is 6 events for three
        // loads. The won load queues 3 requests, 3 responses and 1 winner, which is 7 more, giving
        // 13. A second won load adds 7, reaching 20 and one batch whose counts are checked below.
        waitUntil { queued() == 13 }
        assertTrue(adBatches().isEmpty())

        load(101)
        waitUntil { adBatches().isNotEmpty() }
        val events = adBatches().single().getAsJsonArray("batch").map { it.asJsonObject }
        assertEquals(
            mapOf("bid_error" to 3, "bid_request" to 9, "bid_response" to 6, "bid_winner" to 2),
            events.groupingBy { it["event"].asString }.eachCount().toSortedMap()
        )
        val winner = events.first { it["event"].asString == "bid_winner" }.getAsJsonObject("properties")
        assertEquals(listOf("dsp-high", 3.0, 101.0), listOf(winner["dsp_id"].asString, winner["price"].asDouble, winner["inventory_id"].asDouble))
        val error = events.first { it["event"].asString == "bid_error" }.getAsJsonObject("properties")
        assertEquals("04-NO_CONTENT", error["error_code"].asString)
        // Once the batch is sent, the queue drains to empty.
        waitUntil { queued() == 0 }
    }

    @Test
    fun aBlacklistedClientGetsNoBid() {
        // The "capped" setup blacklists the client, and the failure comes before any bid request.
        setUpSdk("capped")
        assertEquals("Load Ad failed: Client is in blacklist", load(101))
        assertTrue(standIn.hits("/adnetwork/bid").isEmpty())
    }

    @Test
    fun aDirectDealWinsAloneAndBidsBelowTheFloorAreDropped() {
        setUpSdk()
        // Unit 107's direct deal wins at 1.5 on its own. Unit 113 gets only bids under the floor,
        // so nothing is left to show.
        assertTrue(load(107).contains("Ad by dsp-deal for 1.5"))
        assertEquals("Load Ad failed: No available ads", load(113))
        // The last two /bid hits belong to unit 113: the core and dsp-low, whose bid was dropped.
        assertEquals(listOf("core", "dsp-low"), standIn.hits("/").filter { it.path.endsWith("/bid") }.takeLast(2).map { it.query["bidder"] })
    }

    @Test
    fun aBidderAnsweringWithAnErrorStatusGivesNoBidResponse() {
        setUpSdk()
        val api = AdNetworkApi.getInstance(app)
        val results = mutableListOf<ApiResponse<BidResponse?>>()
        // Built directly rather than through AdView, so exactly one endpoint can be fed to it. The
        // second element of each emitted pair is the ApiResponse recorded.
        val collector = BidRequestCollector(
            FlowCollector { results += it.second }, api, api.buildBidRequest(AdRequest.Builder().build()),
            MBF.getInstance(app).getAdNetworkContainer()!!, 101, BatchDispatcher.FACTORY.getInstance(app), "anonymous"
        )
        // The status=503 query makes this bidder answer with an error status, and emit must record
        // an unsuccessful response rather than throw.
        runBlocking { collector.emit(Endpoint("dsp-down", "${standIn.base}/dsp/bid?bidder=dsp-down&status=503", "dsp", false)) }
        assertFalse(results.single().isSuccess)
    }
}
