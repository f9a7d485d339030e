/*
 * Models a title asset: the request fixes len at construction, and the response returns the parsed
 * text, whose getter throws if text was never set.
 */
package vn.ralrerio.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

class AssetTitle {
    class Request(length: Int) {

        @SerializedName("len")
        private val length: Int = length

        @SerializedName("ext")
        private var extension: Any? = null
    }

    class Response {
        @SerializedName("text")
        private lateinit var text: String

        @SerializedName("len")
        private var length: Int? = null

        @SerializedName("ext")
        private var extension: Any? = null

        fun getText(): String {
            return text
        }
    }
}
