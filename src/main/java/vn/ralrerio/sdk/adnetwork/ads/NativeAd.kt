/*
 * Turns a bid's native response into display fields, then pushes those fields into an activity's
 * views and reports tracker events. create stores the request id, copies each response asset into
 * the property matching its numeric id, and keeps the link and event trackers. makeAutoBinding
 * uses the same numeric ids as keys to view resource ids and fills text, the icon and media views.
 * It then sends the rendered trackers. A click on the call-to-action button, or a call to
 * performAdClicked, sends the click trackers and lets the caller's callback decide whether the
 * destination is opened.
 */
package vn.ralrerio.sdk.adnetwork.ads

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.webkit.URLUtil
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.Keep
import com.bumptech.glide.Glide
import vn.ralrerio.sdk.MBF
import vn.ralrerio.sdk.adnetwork.models.bid.Asset
import vn.ralrerio.sdk.adnetwork.models.bid.EventTracker
import vn.ralrerio.sdk.adnetwork.models.bid.Link
import vn.ralrerio.sdk.adnetwork.models.bid.NativeAdResponse

/**
 * Holds one parsed native ad; the no-argument constructor leaves every field null, so instances
 * are filled through create.
 */
@Keep
class NativeAd {
    /**
     * Set before assets are bound so MediaContent receives it; it is passed with every tracker
     * sent.
     */
    var requestId: String? = null
        private set
    /**
     * Supplies the click destination, the fallback URL and the click trackers; while null, a click
     * does nothing at all.
     */
    var link: Link? = null
        private set
    /**
     * performTrackers uses only the entries whose eventType and method are both 1.
     */
    var eventTracker: Array<EventTracker>? = null
        private set

    var mainImageUrl: String? = null
        private set
    /**
     * Width and height fall back to 160 by 90 when the response omits them.
     */
    var mainImageMetadata: ImageMetadata? = null
        private set
    var iconUrl: String? = null
        private set
    /**
     * Width and height fall back to 40 by 40 when the response omits them.
     */
    var iconImageMetadata: ImageMetadata? = null
        private set

    // common
    var title: String? = null
        private set
    var description: String? = null
        private set
    var ctaDescription: String? = null
        private set
    var sponsored: String? = null
        private set
    var vastTag: String? = null
        private set

    // rating -> nullable
    var rating: String? = null
        private set
    var socialLikes: String? = null
        private set

    var downloads: String? = null
        private set

    var price: String? = null
        private set
    var salePrice: String? = null
        private set
    var address: String? = null
        private set
    var phone: String? = null
        private set
    var displayUrl: String? = null
        private set
    var additionalDesc: String? = null
        private set
    /**
     * Created by whichever of the main image or video asset is bound first; the other then fills
     * its own field, so both end up in one object that the media views share.
     */
    var mediaContent: MediaContent? =null
        private set

    /**
     * Each asset is routed by its id: ids with no branch are skipped, and a repeated id overwrites
     * the earlier value. A missing data or title part writes null, while a missing image part
     * leaves the image fields as they were.
     */
    private fun bindingAssets(assets: Array<Asset.Response>) {
        for (asset in assets) {
            when (asset.id) {
                ID_IMAGE_ICON -> {
                    asset.image?.let { image ->
                        iconUrl = image.getUrl()
                        iconImageMetadata = ImageMetadata(
                            image.getUrl(),
                            image.getWidth()?.toFloat()?:40f,
                            image.getHeight()?.toFloat()?:40f
                        )
                    }
                }

                ID_IMAGE_MAIN -> {
                    asset.image?.let { image ->
                        mainImageUrl = image.getUrl()
                        mainImageMetadata = ImageMetadata(
                            image.getUrl(),
                            image.getWidth()?.toFloat()?:160f,
                            image.getHeight()?.toFloat()?:90f
                        )
                        // Example: assets [id 7 with a tag, id 2 with an image] make the video
                        // branch create MediaContent(requestId, vastTag = tag); this branch then
                        // only sets mainImage, so the object carries both.
                        if (mediaContent == null) {
                            mediaContent = MediaContent(requestId.toString(), image.getUrl())
                        } else {
                            mediaContent?.mainImage = image.getUrl()
                        }

                    }
                }

                ID_TITLE -> {
                    title = asset.title?.getText()
                }

                ID_DESCRIPTION -> {
                    description = asset.data?.getValue()
                }

                ID_CTA_DESCRIPTION -> {
                    ctaDescription = asset.data?.getValue()
                }

                ID_SPONSORED -> {
                    sponsored = asset.data?.getValue()
                }

                ID_VIDEO -> {
                    vastTag = asset.video?.vastTag
                    // A null VAST tag becomes "" inside MediaContent, so hasVideoContent reports
                    // false even though the vastTag property stays null.
                    if (mediaContent == null) {
                        mediaContent = MediaContent(
                            requestId.toString(),
                            vastTag = asset.video?.vastTag ?: ""
                        )
                    } else {
                        mediaContent?.vastTag = asset.video?.vastTag ?: ""
                    }
                }

                ID_RATING -> {
                    rating = asset.data?.getValue()
                }

                ID_SOCIAL_LIKES -> {
                    socialLikes = asset.data?.getValue()
                }

                ID_DOWNLOADS -> {
                    downloads = asset.data?.getValue()
                }

                ID_PRICE -> {
                    price = asset.data?.getValue()
                }

                ID_SALE_PRICE -> {
                    salePrice = asset.data?.getValue()
                }

                ID_ADDRESS -> {
                    address = asset.data?.getValue()
                }

                ID_PHONE -> {
                    phone = asset.data?.getValue()
                }

                ID_DISPLAY_URL -> {
                    displayUrl = asset.data?.getValue()
                }

                ID_DESCRIPTION_2 -> {
                    additionalDesc = asset.data?.getValue()
                }
            }
        }
    }

    /**
     * Click trackers are sent before any destination is chosen, so they go out even when no valid
     * URL exists.
     */
    private fun onClickTrackers(context: Context, callToActionPerformed: (uri: Uri) -> Boolean) {
        link?.let { link ->
            link.clickTrackers?.forEach { clickTracker ->
                AdController.getInstance(context)
                    .sendTracker(clickTracker, requestId, AdTrackerType.CLICKED)
            }

            try {
                // Takes link.url if URLUtil accepts it, else fallbackURL under the same test, else
                // null.
                val clickDestinationUrl = if (URLUtil.isValidUrl(link.url)) {
                    link.url
                } else if (link.fallbackURL != null && URLUtil.isValidUrl(link.fallbackURL)) {
                    link.fallbackURL
                } else {
                    null
                }

                val uri = Uri.parse(clickDestinationUrl)

                // The callback sees the uri first: returning true opens it here, while false
                // leaves navigation to the caller.
                val onResult: Boolean = callToActionPerformed(uri)

                if (onResult) {
                    val openLink = Intent(Intent.ACTION_VIEW, uri)
                    // Starting an activity from a context that is not an Activity requires this
                    // flag.
                    openLink.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(openLink)
                }
            } catch (e: java.lang.Exception) {
                MBF.error(e, "Couldn't parse Ad click trackers link")
            }
        }
    }

    /**
     * Keys of ids are the ID_ constants and values are view resource ids; each view must have the
     * type its branch expects. The context must be an Activity, or the cast throws. Keys without a
     * branch are ignored. Every call ends by sending the rendered trackers again.
     */
    internal fun makeAutoBinding(
        context: Context,
        ids: Map<Int, Int>,
        callToActionPerformed: (uri: Uri) -> Boolean
    ) {
        val activity = (context as Activity)

        for (entry in ids.entries) {
            when (entry.key) {
                ID_IMAGE_ICON -> {
                    val icon = activity.findViewById<ImageView>(entry.value)

                    // Glide ties the load to the activity and puts the icon into the view.
                    Glide.with(activity)
                        .load(iconUrl)
                        .into(icon)
                }

                ID_IMAGE_MAIN -> {
                    activity.findViewById<AdMediaView>(entry.value).apply {
                        // The media view's clicks report through this ad.
                        nativeAd = this@NativeAd
                        // Without a main image URL the view gets only this ad, not the media
                        // content; the video branch sets the content unconditionally.
                        if (!TextUtils.isEmpty(mainImageUrl)) {
                            this.mediaContent = this@NativeAd.mediaContent
                        }
                    }
                }

                ID_VIDEO -> {
                    activity.findViewById<AdMediaView>(entry.value).apply {
                        nativeAd = this@NativeAd
                        this.mediaContent = this@NativeAd.mediaContent
                    }
                }

                ID_TITLE -> {
                    activity.findViewById<TextView>(entry.value).apply {
                        this.text = title
                    }
                }

                ID_DESCRIPTION -> {
                    activity.findViewById<TextView>(entry.value).apply {
                        this.text = description
                    }
                }

                ID_DESCRIPTION_2 -> {
                    activity.findViewById<TextView>(entry.value).apply {
                        this.text = additionalDesc
                    }
                }

                ID_CTA_DESCRIPTION -> {
                    activity.findViewById<Button>(entry.value).apply {
                        this.text = ctaDescription
                        // The button's click takes the same path as performAdClicked: click
                        // trackers first, then the callback.
                        this.setOnClickListener {
                            onClickTrackers(context, callToActionPerformed)
                        }
                    }
                }

                ID_SPONSORED -> {
                    activity.findViewById<TextView>(entry.value).apply {
                        this.text = sponsored
                    }
                }

                ID_RATING -> {
                    activity.findViewById<TextView>(entry.value).apply {
                        this.text = rating
                    }
                }

                ID_SOCIAL_LIKES -> {
                    activity.findViewById<TextView>(entry.value).apply {
                        this.text = socialLikes
                    }
                }

                ID_DOWNLOADS -> {
                    activity.findViewById<TextView>(entry.value).apply {
                        this.text = downloads
                    }
                }

                ID_PRICE -> {
                    activity.findViewById<TextView>(entry.value).apply {
                        this.text = price
                    }
                }

                ID_SALE_PRICE -> {
                    activity.findViewById<TextView>(entry.value).apply {
                        this.text = salePrice
                    }
                }

                ID_ADDRESS -> {
                    activity.findViewById<TextView>(entry.value).apply {
                        this.text = address
                    }
                }

                ID_PHONE -> {
                    activity.findViewById<TextView>(entry.value).apply {
                        this.text = phone
                    }
                }

                ID_DISPLAY_URL -> {
                    activity.findViewById<TextView>(entry.value).apply {
                        this.text = displayUrl
                    }
                }
            }
        }
        // Runs only after every mapped view is filled.
        performTrackers(context)
    }

    /**
     * Can be called on its own; sends nothing when the trackers are null or empty.
     */
    internal fun performTrackers(context: Context) {
        eventTracker?.let { eventTrackers ->
            if (eventTrackers.isEmpty()) return

            // Example: trackers with (eventType, method) of (1,1), (1,2) and (2,1) send only the
            // first, as RENDERED.
            val impTrackers =
                eventTrackers.filter { tracker -> tracker.eventType == 1 && tracker.method == 1 }
            impTrackers.forEach { tr: EventTracker ->
                AdController.getInstance(context).sendTracker(
                    tr.url.toString(),
                    requestId,
                    AdTrackerType.RENDERED
                )
            }
        }
    }

    /**
     * Public entry for clicks handled outside makeAutoBinding, for instance from a custom layout.
     */
    fun performAdClicked(context: Context, callToActionPerformed: (uri: Uri) -> Boolean) {
        onClickTrackers(context, callToActionPerformed)
    }

    /**
     * Image URL with its width and height, already defaulted by bindingAssets when the response
     * left them out.
     */
    @Keep
    data class ImageMetadata(
        val url: String,
        val width: Float,
        val height: Float
    )

    /**
     * Shared by the main image and video branches; requestId is fixed, while mainImage and vastTag
     * are filled as assets arrive.
     */
    @Keep
    data class MediaContent(
        val requestId: String,
        var mainImage: String = "",
        var vastTag: String = ""
    ) {
        /**
         * Looks only at vastTag; a media content with just a main image reports false.
         */
        fun hasVideoContent(): Boolean = !TextUtils.isEmpty(vastTag)
    }

    @Keep
    companion object {
        /**
         * These ids are the shared key between the asset ids in the response and the keys of the
         * map given to makeAutoBinding.
         */
        const val ID_IMAGE_ICON = 1
        const val ID_IMAGE_MAIN = 2
        const val ID_TITLE = 3
        const val ID_DESCRIPTION = 4
        const val ID_CTA_DESCRIPTION = 5
        const val ID_SPONSORED = 6
        const val ID_VIDEO = 7
        const val ID_RATING = 8
        const val ID_SOCIAL_LIKES = 9
        const val ID_DOWNLOADS = 10
        const val ID_PRICE = 11
        const val ID_SALE_PRICE = 12
        const val ID_PHONE = 13
        const val ID_ADDRESS = 14
        const val ID_DESCRIPTION_2 = 15
        const val ID_DISPLAY_URL = 16
        /**
         * Sets requestId before binding assets, so MediaContent is created with it; a null assets
         * array leaves every display field null.
         */
        fun create(requestId: String, nativeAdResponse: NativeAdResponse): NativeAd {
            val assets = nativeAdResponse.assets
            val nativeAd = NativeAd()
            nativeAd.requestId = requestId
            assets?.let { nativeAd.bindingAssets(it) }
            nativeAd.link = nativeAdResponse.link
            nativeAd.eventTracker = nativeAdResponse.eventTrackers
            return nativeAd
        }
    }
}
