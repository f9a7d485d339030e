/*
 * Requests a native ad for one ad unit. It turns the unit's inventory metadata into asset
 * requests, sends a bid request through AdController and parses the returned markup into a
 * NativeAd. Builder copies an optional callback, binding ids and template view into the loader,
 * and these are read only when a bid succeeds. On success the ad goes to the callback, then to the
 * template view, then is either auto-bound or has its trackers fired, before onAdLoaded and a
 * viewable tracker. Missing metadata, a bid error and a markup failure each end in
 * adListener.onAdFailedToLoad.
 */
package vn.ralrerio.sdk.adnetwork.ads

import android.content.Context
import androidx.annotation.Keep
import com.google.gson.Gson
import vn.ralrerio.sdk.MBF
import vn.ralrerio.sdk.adnetwork.api.ApiResult
import vn.ralrerio.sdk.adnetwork.models.bid.Asset
import vn.ralrerio.sdk.adnetwork.models.bid.AssetImage
import vn.ralrerio.sdk.adnetwork.models.bid.AssetTitle
import vn.ralrerio.sdk.adnetwork.models.bid.AssetVideo
import vn.ralrerio.sdk.adnetwork.models.bid.Bid
import vn.ralrerio.sdk.adnetwork.models.bid.NativeAdResponse
import vn.ralrerio.sdk.internal.AnalyticsPayload

@Keep
class NativeAdLoader(
    private val context: Context,
    private val adUnitID: Int
) {
    /**
     * Set only through Builder.build; when null, a loaded ad reaches the caller only through the
     * template view or binding.
     */
    private var callback: ((NativeAd) -> Unit)? = null
    /**
     * Its presence decides between auto-binding views and firing the ad's trackers directly in
     * loadAd.
     */
    private var bindingIDs: Map<Int, Int>? = null
    private var templateView: NativeAdTemplateView? = null

    var adListener: AdListener? = null

    /**
     * Returns null when no inventory entry matches adUnitID or the entry has no asset metadata,
     * which loadAd reports as a failure. An empty asset list gives an empty array, not null, and
     * any asset left without an id is dropped.
     */
    private fun prepareAssets(): Array<Asset.Request>? {
        return MBF.getInstance(context).getAdNetworkInventories().find { it.id == adUnitID }?.metadata?.assets?.map { payload ->
            createAssetRequest(payload)
        }?.filter {
            it.id != null
        }?.toTypedArray()
    }

    /**
     * The required flag becomes 1 or 0 because the request carries it as an integer.
     */
    private fun createAssetRequest(payload: AnalyticsPayload): Asset.Request {
        return Asset.Request(
            required = if (payload.getBoolean("required", false)) 1 else 0
        ).also { asset ->
            when (val type: String? = payload.getString("type")) {
                "img", "icon" -> {
                    // Icon and image share one branch but get different asset ids and image types,
                    // so both can be requested in the same bid.
                    asset.id = if (type == "icon") NativeAd.ID_IMAGE_ICON else NativeAd.ID_IMAGE_MAIN
                    // Width and height fields use a null default, so absent metadata leaves them
                    // unset rather than zero.
                    val image = AssetImage.Request().apply {
                        setWidth(payload.getInt("w", null))
                        setHeight(payload.getInt("h", null))
                        setMinWidth(payload.getInt("width_min", null))
                        setMinHeight(payload.getInt("height_min", null))
                        // Non-string entries are discarded; a missing or non-list value leaves
                        // mimes null.
                        val mimes = payload["mimes"] as? List<*>
                        setMimes(mimes?.filterIsInstanceTo(ArrayList<String>()))
                        setType(if (type == "icon") AssetImage.Type.ICON else AssetImage.Type.MAIN)
                    }
                    asset.image = image
                }
                "title" -> {
                    asset.id = NativeAd.ID_TITLE
                    // A title with no length in metadata is requested with 140.
                    val title = AssetTitle.Request(payload.getInt("length", 140)!!)
                    asset.title = title
                }
                "video" -> {
                    asset.id = NativeAd.ID_VIDEO
                    // Without metadata the video request asks for mp4, 5 to 30 seconds, and
                    // protocols 2, 3 and 7.
                    val mimes: List<*> = payload["mimes"] as? List<*> ?: listOf("video/mp4")
                    val min = payload.getInt("min_duration", 5)!!
                    val max = payload.getInt("max_duration", 30)!!
                    // Protocol numbers arrive as Double values from the parsed metadata
                    val protocols = (payload["protocols"] as? List<*>)?.filterIsInstance<Double>()?.map { it.toInt() }
                        ?: listOf(2, 3, 7)
                    val video = AssetVideo.Request(
                        mimes.filterIsInstance<String>(),
                        min,
                        max,
                        protocols,
                        null
                    )
                    asset.video = video
                }
                else -> {
                    // Unrecognised or missing types go to setDataByName; whether that sets an id
                    // decides whether the asset survives the filter in prepareAssets.
                    asset.setDataByName(type, payload.getInt("length", null))
                }
            }
        }
    }

    /**
     * The outcome is handled in the lambda passed to sendNativeBidRequest, not returned from here.
     */
    fun loadAd(adRequest: AdRequest) {
        prepareAssets()?.let { assetsReq ->
            val controller = AdController.getInstance(context)
            val callback: ((ApiResult<Bid>) -> Unit) = { result ->
                when (result) {
                    is ApiResult.Success -> {
                        val bid = result.data
                        // The markup is a JSON string parsed into NativeAdResponse by Gson.
                        val adm = bid.adm
                        try {
                            val response = Gson().fromJson(adm, NativeAdResponse::class.java)
                            // A null bid id throws here and is reported through the catch below as
                            // a markup failure.
                            val nativeAd = NativeAd.create(bid.id!!, response)
                            // The consumer callback sees the ad before the template view and
                            // binding run.
                            this@NativeAdLoader.callback?.invoke(nativeAd)
                            templateView?.setNativeAd(nativeAd)
                            // A null listener or any answer other than false counts as true for a
                            // call-to-action click.
                            bindingIDs?.let { ids ->
                                nativeAd.makeAutoBinding(context, ids) { link ->
                                    adListener?.callToActionPerformed(link) != false
                                }
                            } ?: run {
                                // Without binding ids the trackers are fired right away instead of
                                // through the binding.
                                nativeAd.performTrackers(context)
                            }

                            adListener?.onAdLoaded(adUnitID)
                            // The viewable tracker is sent only when the bid extension carries a
                            // tracker url.
                            bid.extension?.trackerUrl?.let { url ->
                                performTracker(url, bid.id!!, AdTrackerType.VIEWABLE)
                            }
                        } catch (e: Exception) {
                            // The try covers every step after parsing too, so an exception from
                            // the callback, template view or binding is also reported here.
                            adListener?.onAdFailedToLoad(adUnitID, "Load Ad failed: Cannot load Ad Markup due to ${e.localizedMessage}")
                        }
                    }
                    is ApiResult.Error -> {
                        val error = result.error
                        adListener?.onAdFailedToLoad(
                            adUnitID,
                            "Load Ad failed: ${error.message}"
                        )
                        // The template view is given null on a bid error.
                        templateView?.setNativeAd(null)
                    }
                }

            }
            controller.sendNativeBidRequest(
                adUnitID,
                assetsReq,
                adRequest,
                callback
            )
        } ?: run {
            // Reached only when prepareAssets returns null.
            adListener?.onAdFailedToLoad(adUnitID, "Couldn't determine assets from metadata")
        }
    }

    fun performTracker(url: String,
                       requestId: String,
                       type: AdTrackerType,
    ) {
        val controller = AdController.getInstance(context)
        controller.sendTracker(url, requestId, type)
    }

    companion object

    /**
     * Each setter stores a value and returns the same builder for chaining; adListener is not part
     * of it and must be set on the built loader.
     */
    @Keep
    class Builder(
        private val context: Context,
        private val adUnitID: Int
    ) {
        private var callback: ((NativeAd) -> Unit)? = null
        private var bindingIDs: Map<Int, Int>? = null
        private var templateView: NativeAdTemplateView? = null

        fun forNativeAd(callback: (NativeAd) -> Unit): Builder {
            this.callback = callback
            return this
        }

        fun bindingIDs(ids: Map<Int, Int>): Builder {
            this.bindingIDs = ids
            return this
        }

        fun withTemplateView(view: NativeAdTemplateView): Builder {
            this.templateView = view
            return this
        }

        /**
         * Every call makes a new loader that shares the stored callback, ids and view.
         */
        fun build(): NativeAdLoader {
            return NativeAdLoader(context, adUnitID).also {
                it.callback = callback
                it.bindingIDs = bindingIDs
                it.templateView = templateView
            }
        }
    }
}
