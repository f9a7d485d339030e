package vn.ralrerio.sdk.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

/**
 * One measurement attached to an impression. The id names which metric the value holds.
 */
class Metric {
    /**
     * Type of metric being presented.
     */
    @SerializedName("id")
    lateinit var id: String

    /**
     * Number representing the value of the metric.
     */
    @SerializedName("value")
    var value: Float = 0f

    /**
     * Source of the value.
     */
    @SerializedName("vendor")
    var vendor: String? = null

    /**
     * Extension object.
     */
    @SerializedName("ext")
    var extension: Any? = null
}
