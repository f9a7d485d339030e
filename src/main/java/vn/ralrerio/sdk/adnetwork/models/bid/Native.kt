package vn.ralrerio.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

/**
 * This object represents a native type impression
 */
class Native(@SerializedName("request") val request: String) {

    /**
     * Version of the Native Markup version in use.
     */
    @SerializedName("ver")
    var version: String = "1.2"

    /**
     * List of supported API frameworks for this impression.
     */
    @SerializedName("api")
    var apis: Array<ApiFramework>? = null

    /**
     * Blocked creative attributes.
     */
    @SerializedName("battr")
    var attributes: Array<CreativeAttribute>? = null

    /**
     * Extension object.
     */
    @SerializedName("ext")
    var extension: Any? = null
}
