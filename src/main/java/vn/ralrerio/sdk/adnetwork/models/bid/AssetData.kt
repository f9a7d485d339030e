/*
 * Holds the data asset type codes and the request and response forms of a data asset. Request type
 * and len start at 0 and change through the setters; Response is filled by Gson.
 */
package vn.ralrerio.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

class AssetData {
    /**
     * Codes sent as the data type; Asset.Request.setDataByName picks one for each asset name.
     */
    class Type {
        companion object {
            const val SPONSORED = 1
            const val DESCRIPTION = 2
            const val RATING = 3
            const val SOCIAL_LIKES = 4
            const val DOWNLOADS = 5
            const val PRICE = 6
            const val SALE_PRICE = 7
            const val PHONE_NUMBER = 8
            const val ADDRESS = 9
            const val ADDITIONAL_DESCRIPTIVE = 10
            const val DISPLAY_URL = 11
            const val CTA_DESCRIPTION = 12
        }
    }

    class Request {

        @SerializedName("type")
        private var type: Int? = 0

        @SerializedName("len")
        private var length: Int? = 0

        @SerializedName("ext")
        private var extension: Any? = null

        fun setType(type: Int?) {
            this.type = type
        }

        fun setLength(length: Int?) {
            this.length = length
        }
    }

    class Response {

        @SerializedName("value")
        private lateinit var value: String

        @SerializedName("type")
        private var type: Int? = null

        @SerializedName("len")
        private var length: Int? = null

        @SerializedName("ext")
        private var extension: Any? = null

        /**
         * value is lateinit, so this throws UninitializedPropertyAccessException when the parsed
         * response had no value key.
         */
        fun getValue(): String {
            return value
        }
    }
}
