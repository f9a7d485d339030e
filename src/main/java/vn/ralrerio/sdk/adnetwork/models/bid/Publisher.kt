package vn.ralrerio.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

/**
 * This object describes the publisher of the media in which the ad will be displayed.
 *
 * @param id Publisher ID.
 *
 * @param name Publisher name.
 */
data class Publisher(@SerializedName("id") val id: String?,
                    @SerializedName("name") val name: String?){
    /**
     * The no-argument constructor lets instances be built with both fields null, for example by
     * reflection during deserialization.
     */
    constructor() : this(null, null)
}
