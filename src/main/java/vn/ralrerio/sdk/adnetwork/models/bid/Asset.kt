/*
 * Wraps one native asset in a bid request and in its response. A Request states whether the asset
 * is required and carries a title, image, video or data part; setDataByName turns a data asset
 * name into its NativeAd id and AssetData type. A Response holds the asset returned by the bidder,
 * with an optional link.
 */
package vn.ralrerio.sdk.adnetwork.models.bid

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

import vn.ralrerio.sdk.adnetwork.ads.NativeAd

@Keep
class Asset {
    /**
     * required is serialized exactly as given; the caller sets id and the asset part.
     */
    class Request(required: Int) {

        @SerializedName("required")
        var required = required

        @SerializedName("id")
        var id: Int? = null

        @SerializedName("title")
        var title: AssetTitle.Request? = null

        @SerializedName("img")
        var image: AssetImage.Request? = null

        @SerializedName("video")
        var video: AssetVideo.Request? = null

        @SerializedName("data")
        var data: AssetData.Request? = null

        @SerializedName("ext")
        var extension: Any? = null

        /**
         * Example: "price" with length 20 sets id to NativeAd.ID_PRICE and data to a request with
         * type 6 and len 20. A null or unknown name changes nothing, so id and data keep their
         * earlier values.
         */
        fun setDataByName(name: String?, length: Int?) {
            // pair of asset id and data type
            val idAndType = when (name) {
                "sponsored" -> Pair(NativeAd.ID_SPONSORED, AssetData.Type.SPONSORED)
                "desc" -> Pair(NativeAd.ID_DESCRIPTION, AssetData.Type.DESCRIPTION)
                "rating" -> Pair(NativeAd.ID_RATING, AssetData.Type.RATING)
                "like" -> Pair(NativeAd.ID_SOCIAL_LIKES, AssetData.Type.SOCIAL_LIKES)
                "download" -> Pair(NativeAd.ID_DOWNLOADS, AssetData.Type.DOWNLOADS)
                "price" -> Pair(NativeAd.ID_PRICE, AssetData.Type.PRICE)
                "saleprice" -> Pair(NativeAd.ID_SALE_PRICE, AssetData.Type.SALE_PRICE)
                "phone" -> Pair(NativeAd.ID_PHONE, AssetData.Type.PHONE_NUMBER)
                "address" -> Pair(NativeAd.ID_ADDRESS, AssetData.Type.ADDRESS)
                "desc2" -> Pair(
                    NativeAd.ID_DESCRIPTION_2,
                    AssetData.Type.ADDITIONAL_DESCRIPTIVE
                )
                "displayurl" -> Pair(NativeAd.ID_DISPLAY_URL, AssetData.Type.DISPLAY_URL)
                "ctatext" -> Pair(NativeAd.ID_CTA_DESCRIPTION, AssetData.Type.CTA_DESCRIPTION)

                else -> null
            }
            if (idAndType != null) {
                id = idAndType.first
                data = AssetData.Request().apply {
                    setType(idAndType.second)
                    setLength(length)
                }
            }
        }
    }

    @Keep
    class Response {
        @SerializedName("id")
        var id: Int? = null

        /**
         * Stays 0 when the response JSON has no required key.
         */
        @SerializedName("required")
        var required = 0

        @SerializedName("title")
        var title: AssetTitle.Response? = null

        @SerializedName("img")
        var image: AssetImage.Response? = null

        @SerializedName("video")
        var video: AssetVideo.Response? = null

        @SerializedName("data")
        var data: AssetData.Response? = null

        @SerializedName("link")
        var link: Link? = null

        @SerializedName("ext")
        var extension: Any? = null
    }
}
