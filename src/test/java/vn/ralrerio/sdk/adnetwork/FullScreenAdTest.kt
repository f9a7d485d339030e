/*
 * Tests InterstitialAd and OpenAppAd. Each loads a bid, renders markup in a WebView, shows it in a
 * dialog and reports each step to Recorder, which implements both ads' load and content callbacks
 * and appends to one shared calls list. Tests wait on that list and on ShadowDialog's latest
 * dialog. They close or click the shown page with the helpers from AdViewTest. The open-app test
 * also issues a load before setUpSdk and checks that it completes afterwards.
 */
package vn.ralrerio.sdk.adnetwork

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import vn.ralrerio.sdk.adnetwork.ads.AdRequest
import vn.ralrerio.sdk.adnetwork.ads.BaseAdView
import vn.ralrerio.sdk.adnetwork.ads.InterstitialAd
import vn.ralrerio.sdk.adnetwork.ads.OpenAppAd
import vn.ralrerio.sdk.freshSdk
import vn.ralrerio.sdk.setUpSdk
import vn.ralrerio.sdk.standIn
import vn.ralrerio.sdk.waitUntil

@RunWith(RobolectricTestRunner::class)
class FullScreenAdTest {
    /**
     * Every Recorder appends here, because Recorder is an inner class of the test.
     */
    private val calls = mutableListOf<String>()
    /**
     * Created on first access within each test.
     */
    private val activity: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    /** Records the callbacks of both full-screen ads, whose interfaces have the same members. */
    private inner class Recorder : InterstitialAd.AdManagerInterstitialAdLoadCallback, OpenAppAd.OpenAppAdLoadCallback,
        InterstitialAd.FullScreenContentCallback, OpenAppAd.FullScreenContentCallback {
        override fun onAdLoaded() { calls += "loaded" }
        override fun onAdFailedToLoad(adUnitID: Int, error: String) { calls += "failed $adUnitID: $error" }
        /**
         * Both interfaces supply a default for this member, so Kotlin requires an override that
         * picks one; it uses the interstitial load callback's default.
         */
        override fun shouldOverrideOnAdClicked(view: BaseAdView, uri: Uri?) =
            super<InterstitialAd.AdManagerInterstitialAdLoadCallback>.shouldOverrideOnAdClicked(view, uri)
        override fun onAdDismissedFullScreenContent() { calls += "dismissed" }
        override fun onAdFailedToShowFullScreenContent(error: String) { calls += "failed to show" }
        override fun onAdShowedFullScreenContent() { calls += "showed" }
        override fun onAdImpression() { calls += "impression" }
        override fun onAdClicked() { calls += "clicked" }
    }

    /**
     * Loading starts as soon as the ad is built.
     */
    private fun interstitial(unitId: Int) = InterstitialAd(activity).apply {
        inventoryId = unitId
        adLoadCallback = Recorder()
        fullScreenContentCallback = Recorder()
        loadAd(AdRequest.Builder().build())
    }

    /**
     * Does not load; tests call loadAd or show themselves.
     */
    private fun openAppAd() = OpenAppAd(activity).apply {
        inventoryId = 103
        adLoadCallback = Recorder()
        fullScreenContentCallback = Recorder()
    }

    /** The WebView of the full-screen dialog, once shown. */
    private fun shownPage(): WebView {
        // Waiting for the impression as well guarantees both showed and impression are in calls
        // before they are checked.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true && "impression" in calls }
        // The page is the first child of the dialog's content view.
        return ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    }

    @Test
    fun interstitialLoadsShowsFullScreenAndIsDismissed() {
        setUpSdk()
        val landing = "${standIn.base}/landing"
        // Each run gives a unit, text the markup must contain, and how the page is dismissed: a
        // close_ad message, the Inject bridge, or a tap on the landing link.
        val runs = listOf<Triple<Int, String, (WebView) -> Unit>>(
            Triple(103, "Ad by core for 2.0", { it.postMessage("""{"action":"close_ad"}""") }),
            Triple(108, "Ad by url-markup", { it.injectClose() }),
            Triple(103, "Ad by core", { it.click(landing) })
        )
        for ((unitId, text, dismiss) in runs) {
            val ad = interstitial(unitId)
            // Requires exactly one callback, so calls must have been cleared after the previous
            // run.
            waitUntil { calls == listOf("loaded") }
            ad.show(activity)
            val page = shownPage()
            assertTrue(shadowOf(page).lastLoadDataWithBaseURL.data.contains(text))
            dismiss(page)
            waitUntil { "dismissed" in calls }
            // Order so far: loaded, showed, impression, then dismissed.
            assertEquals(listOf("showed", "impression"), calls.subList(1, 3))
            // Shown again, its page still has the first dialog as parent: reported, not thrown.
            ad.show(activity)
            assertEquals("failed to show", calls.last())
            calls.clear()
        }
        // The interstitial's first core request asks for a single 320x480 format.
        assertEquals("""[{"w":320,"h":480}]""", coreBidRequests().first().banner()["format"].toString())
        // The tap run opened the landing URL with ACTION_VIEW from the activity.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to landing, opened.action to opened.dataString)

        interstitial(106)
        waitUntil { calls.isNotEmpty() }
        assertEquals(listOf("failed 106: Load Ad failed: No available ads"), calls)
    }

    /**
     * The qualifiers fix a 400x800 dp screen at mdpi, so dp and px are equal.
     */
    @Test
    @Config(qualifiers = "w400dp-h800dp-mdpi")
    fun openAppAdWaitsForTheInventoriesThenLoadsAtTheResponsiveSize() {
        // The SDK starts without setup, and show before any load reports "failed to show".
        freshSdk()
        openAppAd().show(activity)
        assertEquals(listOf("failed to show"), calls)
        calls.clear()

        val ad = openAppAd()
        ad.loadAd(AdRequest.Builder().build())
        // The load is issued and the looper idled before setUpSdk, so the load cannot complete
        // yet.
        shadowOf(Looper.getMainLooper()).idle()
        setUpSdk()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // Reading mWebView fails until the ad has created it, so the read is polled inside
        // runCatching.
        waitUntil { runCatching { ad.mWebView }.isSuccess }
        val banner = coreBidRequests().single().banner()
        assertEquals(400 to 600, banner["w"].asInt to banner["h"].asInt)

        // A page whose outerHTML has an empty body is reported as a failure with an empty reason.
        // Finishing again with the loaded markup then reports loaded.
        ad.mWebView.finishPage("<html><body></body></html>")
        ad.mWebView.finishPage()
        assertEquals(listOf("failed 103: ", "loaded"), calls)

        ad.show(activity)
        shownPage().postMessage("""{"action":"close_ad"}""")
        waitUntil { "dismissed" in calls }
        assertEquals(listOf("failed 103: ", "loaded", "showed", "impression", "dismissed"), calls)
    }
}
