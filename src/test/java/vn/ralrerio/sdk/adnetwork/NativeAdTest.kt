/*
 * Tests native ads. NativeAdLoader sends a bid request listing the assets it wants. The response
 * becomes a NativeAd that is handed to a callback, bound into the app's views by id, or shown in a
 * NativeAdTemplateView. The shared listener counts loads, keeps failure messages and answers
 * callToActionPerformed from ctaAllowed, so a test can block the CTA's link. Binding, template
 * rendering and trackers complete asynchronously, so tests poll with waitUntil or advance the main
 * looper with idle. The last tests build NativeAd from JSON to check how asset ids map to fields
 * and how data names map to request ids and types.
 */
package vn.ralrerio.sdk.adnetwork

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import vn.ralrerio.sdk.R
import vn.ralrerio.sdk.adnetwork.ads.AdListener
import vn.ralrerio.sdk.adnetwork.ads.AdMediaView
import vn.ralrerio.sdk.adnetwork.ads.AdRequest
import vn.ralrerio.sdk.adnetwork.ads.NativeAd
import vn.ralrerio.sdk.adnetwork.ads.NativeAdLoader
import vn.ralrerio.sdk.adnetwork.ads.NativeAdTemplateView
import vn.ralrerio.sdk.adnetwork.common.LoadingFrameLayout
import vn.ralrerio.sdk.adnetwork.models.bid.Asset
import vn.ralrerio.sdk.adnetwork.models.bid.NativeAdResponse
import vn.ralrerio.sdk.setUpSdk
import vn.ralrerio.sdk.standIn
import vn.ralrerio.sdk.waitUntil

@RunWith(RobolectricTestRunner::class)
class NativeAdTest {
    private lateinit var activity: Activity
    private val failures = mutableListOf<String>()
    private var loaded = 0
    /**
     * Returned by callToActionPerformed; false stops a CTA click from opening its link.
     */
    private var ctaAllowed = true
    private val listener = object : AdListener {
        override fun onAdLoaded(adUnitID: Int) { loaded++ }
        override fun onAdClose() {}
        override fun onAdFailedToLoad(adUnitID: Int, error: String) { failures.add(error) }
        override fun callToActionPerformed(uri: Uri?) = ctaAllowed
    }

    @Before
    fun setUp() {
        setUpSdk()
        Glide.tearDown()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Gives the video URL an 8000 ms duration and no preparation delay, so the ad's video can
        // be opened.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("${standIn.base}/media/video.mp4"), ShadowMediaPlayer.MediaInfo(8000, 0)
        )
    }

    /**
     * Gives the view a fresh id and adds it under the activity's content with width -1
     * (MATCH_PARENT) and height -2 (WRAP_CONTENT), so binding ids resolve to it.
     */
    private fun <V : View> add(view: V): V = view.apply {
        id = View.generateViewId()
        activity.findViewById<ViewGroup>(android.R.id.content).addView(this, ViewGroup.LayoutParams(-1, -2))
    }

    /**
     * The default builder has no callback, bindings or template. The listener is set on the built
     * loader before loading.
     */
    private fun load(unit: Int, builder: NativeAdLoader.Builder = NativeAdLoader.Builder(activity, unit)) =
        builder.build().apply { adListener = listener }.loadAd(AdRequest.Builder().build())

    /** Glide under Robolectric fetches but can't decode; the view holding a request for the image is the check. */
    private fun glided(view: ImageView, image: String) =
        view.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag).toString().contains("${standIn.base}/img/$image.png")

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun loaderRequestsInventoryAssetsAndDeliversAdToCallbackBindingsAndTemplate() {
        // The three text assets bound to TextViews. Their ids, plus those of the CTA, icon and
        // media views, make up the binding map.
        val views = listOf(NativeAd.ID_TITLE, NativeAd.ID_DESCRIPTION, NativeAd.ID_SPONSORED)
            .associateWith { add(TextView(activity)) }
        val cta = add(Button(activity))
        val icon = add(ImageView(activity))
        val media = add(AdMediaView(activity))
        val template = add(NativeAdTemplateView(activity))
        var ad: NativeAd? = null
        val ids = views.mapValues { it.value.id } +
            mapOf(NativeAd.ID_CTA_DESCRIPTION to cta.id, NativeAd.ID_IMAGE_ICON to icon.id, NativeAd.ID_IMAGE_MAIN to media.id)
        // One loader uses all three delivery routes at once: callback, bindings and template.
        load(104, NativeAdLoader.Builder(activity, 104).forNativeAd { ad = it }.bindingIDs(ids).withTemplateView(template))
        waitUntil { loaded == 1 }

        // name -> id and type: icon/img are images of type 1/3, desc/ctatext/sponsored data of type 2/12/1
        val imp = JsonParser.parseString(standIn.hits("/adnetwork/bid").first().body).asJsonObject["imp"].asJsonArray[0]
        val asked = JsonParser.parseString(imp.asJsonObject["native"].asJsonObject["request"].asString).asJsonObject["assets"]
            .asJsonArray.map { it.asJsonObject }
        // Seven assets are requested with ids 1 to 7 in order. Id 3 is the one whose type is not
        // checked here, and id 7 is the video with protocols 2 and 3.
        assertEquals(listOf(1, 2, 3, 4, 5, 6, 7), asked.map { it["id"].asInt })
        assertEquals(listOf(1, 3), asked.take(2).map { it["img"].asJsonObject["type"].asInt })
        assertEquals(listOf(2, 12, 1), asked.subList(3, 6).map { it["data"].asJsonObject["type"].asInt })
        assertEquals(listOf(2, 3), asked[6]["video"].asJsonObject["protocols"].asJsonArray.map { it.asInt })

        val nativeAd = ad!!
        assertEquals("Stand-in title", nativeAd.title)
        assertTrue(nativeAd.mediaContent!!.hasVideoContent())
        // Data assets 4 and 6 fill the description and sponsored views, and 5 goes to the CTA.
        assertEquals(listOf("Stand-in title", "Stand-in data 4", "Stand-in data 6"), views.values.map { it.text.toString() })
        assertEquals("Stand-in data 5", cta.text.toString())
        assertTrue(glided(icon, "icon"))
        // One viewable hit, one render hit and no "other" tracker for this ad.
        waitUntil { standIn.hits("/track/viewable").size == 1 && standIn.hits("/track/render").size == 1 }
        assertTrue(standIn.hits("/track/other").isEmpty())
        // The template is read only after 2000 ms of main-looper time have run.
        idle(2000)
        assertEquals("Stand-in title", template.findViewById<TextView>(R.id.ant_title).text.toString())

        // CTA: click tracker with the request id, then link.url unless callToActionPerformed says false
        cta.performClick()
        assertEquals("${standIn.base}/landing", shadowOf(activity).nextStartedActivity.dataString)
        ctaAllowed = false
        cta.performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        waitUntil { standIn.hits("/track/click").size == 2 }
        // Both clicks hit the click tracker even though the second one's link was blocked, and
        // each carries the ad's requestId as rid.
        assertEquals(nativeAd.requestId, standIn.hits("/track/click")[0].query["rid"])
    }

    @Test
    fun failuresReachListenerAndNoBidShowsTemplateError() {
        load(109)
        load(111)
        val template = add(NativeAdTemplateView(activity))
        // Three units fail three different ways. Only the metadata failure is checked by position,
        // as the first; the others are checked by presence.
        load(110, NativeAdLoader.Builder(activity, 110).withTemplateView(template))
        waitUntil { failures.size == 3 }
        assertEquals("Couldn't determine assets from metadata", failures[0])
        assertTrue(failures.any { it.startsWith("Load Ad failed: Cannot load Ad Markup due to ") })
        assertTrue(failures.contains("Load Ad failed: No available ads"))
        idle(2000)
        // With no bid, the template shows its error view and hides its container.
        assertEquals(View.VISIBLE, template.findViewById<View>(R.id.ant_error).visibility)
        assertEquals(View.GONE, template.findViewById<View>(R.id.ant_container).visibility)
        assertEquals(0, loaded)
    }

    @Test
    fun templatesShowAdStopShimmerAndReportClicks() {
        // Each template layout is loaded with the same unit, and i + 1 is the number of loads
        // expected so far.
        for ((i, name) in listOf("default_template", "medium", "article").withIndex()) {
            val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.template, name).build()
            val template = add(NativeAdTemplateView(activity, attrs))
            val shimmer = template.findViewById<LoadingFrameLayout>(R.id.ant_layout_container)
            // The shimmer runs from the moment the template is created until an ad is shown.
            assertTrue(shimmer.isLoadingShown && shimmer.loadingAnimation.isRunning)
            load(104, NativeAdLoader.Builder(activity, 104).withTemplateView(template))
            waitUntil { loaded == i + 1 }
            idle(2000)
            assertTrue(!shimmer.isLoadingShown && !shimmer.loadingAnimation.isRunning)
            val texts = listOf(R.id.ant_title, R.id.ant_description, R.id.ant_sponsor, R.id.ant_cta)
                .map { template.findViewById<TextView>(it).text.toString() }
            assertEquals(listOf("Stand-in title", "Stand-in data 4", "Stand-in data 6", "Stand-in data 5"), texts)
            assertTrue(glided(template.findViewById(R.id.ant_icon), "icon"))
            assertTrue(glided(template.findViewById(R.id.ant_main_image), "main"))

            // Returns true only for the third template. As the assertion shows, true keeps the
            // link from opening.
            template.setOnAdClickListener { _, _ -> i == 2 }
            shimmer.performClick()
            assertEquals(if (i == 2) null else "${standIn.base}/landing", shadowOf(activity).nextStartedActivity?.dataString)
            // The click tracker fires on every click, whether the link opened or not.
            waitUntil { standIn.hits("/track/click").size == i + 1 }
        }
        // without binding ids the render tracker is sent once per ad
        assertEquals(3, standIn.hits("/track/render").size)
    }

    @Test
    fun aTemplateShowsTheSponsorAndLinkOfEachNewAd() {
        val template = add(NativeAdTemplateView(activity))
        fun show(json: String) {
            template.setNativeAd(NativeAd.create("r1", Gson().fromJson(json, NativeAdResponse::class.java)))
            idle(2000)
        }
        // The first ad has a link but no sponsor, and the second has a sponsor but no link. The
        // template must show the second ad's sponsor and drop the first ad's link, so the click
        // opens nothing.
        show("""{"link":{"url":"https://example.test/a"},"assets":[{"id":3,"title":{"text":"a"}}]}""")
        show("""{"assets":[{"id":3,"title":{"text":"b"}},{"id":6,"data":{"value":"s"}}]}""")
        val sponsor = template.findViewById<TextView>(R.id.ant_sponsor)
        assertEquals(View.VISIBLE to "s", sponsor.visibility to sponsor.text.toString())
        template.findViewById<View>(R.id.ant_layout_container).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun createBindsEveryAssetIdAndCtaFallsBackWhenLinkIsInvalid() {
        // Assets 3 to 16: id 3 is a title, id 7 a video with a vasttag, and the rest are data
        // values named d plus the id.
        val assets = (3..16).joinToString(",") { id ->
            when (id) {
                3 -> """{"id":3,"title":{"text":"t3"}}"""
                7 -> """{"id":7,"video":{"vasttag":"v7"}}"""
                else -> """{"id":$id,"data":{"value":"d$id"}}"""
            }
        }
        // link.url is not a usable URL, so the CTA must open link.fallback instead.
        val json = """{"link":{"url":"not a url","fallback":"https://example.test/fb"},"assets":[
            {"id":2,"img":{"url":"https://example.test/m.png"}},{"id":1,"img":{"url":"https://example.test/i.png","w":10}},$assets]}"""
        val ad = NativeAd.create("r1", Gson().fromJson(json, NativeAdResponse::class.java))
        assertEquals(
            listOf("t3", "d4", "d5", "d6", "v7", "d8", "d9", "d10", "d11", "d12", "d13", "d14", "d15", "d16"),
            listOf(ad.title, ad.description, ad.ctaDescription, ad.sponsored, ad.vastTag, ad.rating, ad.socialLikes,
                ad.downloads, ad.price, ad.salePrice, ad.phone, ad.address, ad.additionalDesc, ad.displayUrl)
        )
        // Only w is given in the JSON; the expected height 40 comes from create.
        assertEquals(NativeAd.ImageMetadata("https://example.test/i.png", 10f, 40f), ad.iconImageMetadata)
        // The main image (asset 2) and the video tag together form mediaContent under the request
        // id.
        assertEquals(NativeAd.MediaContent("r1", "https://example.test/m.png", "v7"), ad.mediaContent)

        val cta = add(Button(activity))
        // The lambda answers true, so the click goes ahead and opens the fallback URL.
        ad.makeAutoBinding(activity, mapOf(NativeAd.ID_CTA_DESCRIPTION to cta.id)) { true }
        cta.performClick()
        assertEquals("https://example.test/fb", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun dataAssetNamesMapToIdsAndTypes() {
        val names = listOf("rating", "like", "download", "price", "saleprice", "phone", "address", "desc2", "displayurl", "other")
        // An unknown name such as "other" leaves both id and data out of the JSON.
        val mapped = names.map { name ->
            Gson().toJsonTree(Asset.Request(0).apply { setDataByName(name, 9) }).asJsonObject
                .let { listOf(it["id"]?.asInt, (it["data"] as JsonObject?)?.get("type")?.asInt) }
        }
        // rating maps to id 8 and data type 3, and each following name steps both by one, from
        // like (9, 4) to displayurl (16, 11).
        assertEquals(listOf(listOf(8, 3), listOf(9, 4), listOf(10, 5), listOf(11, 6), listOf(12, 7), listOf(13, 8),
            listOf(14, 9), listOf(15, 10), listOf(16, 11), listOf(null, null)), mapped)
    }
}
