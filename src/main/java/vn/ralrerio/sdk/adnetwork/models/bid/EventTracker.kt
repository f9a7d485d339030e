package vn.ralrerio.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

/**
 * A tracker of a native ad: which event it reports (1 = impression) and how (1 = image pixel).
 */
class EventTracker {
    /**
     * All fields are nullable and stay null when they are absent from the markup.
     */
    @SerializedName("event")
    var eventType: Int? = null

    @SerializedName("method")
    var method: Int? = null

    @SerializedName("url")
    var url: String? = null
}
