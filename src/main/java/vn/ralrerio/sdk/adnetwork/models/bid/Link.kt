package vn.ralrerio.sdk.adnetwork.models.bid

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

/**
 * The link object for response
 */
@Keep
class Link(@SerializedName("url") val url: String) {
    /**
     * [clickTrackers] is the array of third-party tracking URLs.
     */
    @SerializedName("clicktrackers")
    var clickTrackers: Array<String>? = null
    /**
     * [fallbackURL] is the fallback URL in case the link is not usable.
     */
    @SerializedName("fallback")
    var fallbackURL: String? = null
    /**
     * [extension] Extension object.
     */
    @SerializedName("ext")
    var extension: Any? = null
}
