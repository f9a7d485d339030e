/*
 * Gson model of an audio impression; every field starts null and is read and written under the
 * JSON name in its annotation.
 */
package vn.ralrerio.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

/**
 * This object represents an audio type impression.
 */
class Audio {
    @SerializedName("mimes")
    var mimes: List<String>? = null

    @SerializedName("minduration")
    var minDuration: Int? = null

    @SerializedName("maxduration")
    var maxDuration: Int? = null

    @SerializedName("protocols")
    var protocols: List<Int>? = null

    /**
     * Extension object.
     */
    @SerializedName("ext")
    var extension: Any? = null
}
