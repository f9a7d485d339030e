package vn.ralrerio.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

/**
 * Additional data about the user from one data provider.
 */
class Data {
    /**
     * Exchange-specific ID for the data provider.
     */
    @SerializedName("id")
    var id: String? = null

    /**
     * Exchange-specific name for the data provider.
     */
    @SerializedName("name")
    var name: String? = null

    /**
     * Extension object.
     */
    @SerializedName("ext")
    var extension: Any? = null
}
