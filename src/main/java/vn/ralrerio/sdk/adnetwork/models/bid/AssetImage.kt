/*
 * Models an image asset: type codes, a request whose size limits and MIME types are set through
 * setters, and a response whose url, width and height are read back.
 */
package vn.ralrerio.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

class AssetImage {
    class Type {
        companion object {
            /**
             * Only the icon and main image codes are defined here.
             */
            const val ICON = 1

            const val MAIN = 3
        }
    }

    class Request {
        @SerializedName("type")
        private var type: Int? = null

        @SerializedName("w")
        private var width: Int? = null

        @SerializedName("wmin")
        private var minWidth: Int? = null

        @SerializedName("h")
        private var height: Int? = null

        @SerializedName("hmin")
        private var minHeight: Int? = null

        @SerializedName("mimes")
        private var mimes: List<String>? = null

        @SerializedName("ext")
        private var extension: Any? = null

        fun setType(type: Int?) {
            this.type = type
        }

        fun setWidth(width: Int?) {
            this.width = width
        }

        fun setMinWidth(minWidth: Int?) {
            this.minWidth = minWidth
        }

        fun setHeight(height: Int?) {
            this.height = height
        }

        fun setMinHeight(minHeight: Int?) {
            this.minHeight = minHeight
        }

        /**
         * Takes an ArrayList but stores it in a field typed as List.
         */
        fun setMimes(mimes: ArrayList<String>?) {
            this.mimes = mimes
        }
    }

    class Response {

        @SerializedName("url")
        private lateinit var url: String

        @SerializedName("type")
        private var type: Int? = null

        @SerializedName("w")
        private var width: Int? = null

        @SerializedName("h")
        private var height: Int? = null

        @SerializedName("ext")
        private var extension: Any? = null

        /**
         * url is lateinit, so this throws UninitializedPropertyAccessException when the parsed
         * response lacked a url.
         */
        fun getUrl(): String {
            return url
        }

        /**
         * Returns null when the response omitted w; getHeight behaves the same for h.
         */
        fun getWidth(): Int? {
            return width
        }

        fun getHeight(): Int? {
            return height
        }
    }
}
