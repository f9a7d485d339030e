/*
 * Gson-mapped demand-side platform entry whose equals, hashCode and toString use only id; id has
 * no @SerializedName, so Gson maps it under the key "id".
 */
package vn.ralrerio.sdk.adnetwork.models.container

import com.google.gson.annotations.SerializedName

class DemandSidePlatform(
    val id: String,

    @SerializedName("name")
    val name: String?,

    @SerializedName("credential")
    private val credential: Credential?,

    @SerializedName("domain")
    private val domain: String?,

    @SerializedName("status")
    private val status: String?,

    @SerializedName("bidding_url")
    var url: String?,

    @SerializedName("direct_deal")
    val directDeal: Int,

    @SerializedName("header_bidding")
    val headerBidding: Int
) {
    /**
     * Its only field is private with no accessor, so only Gson's reflection reads or sets it.
     */
    class Credential {
        @SerializedName("apiKey")
        private val apiKey: String? = null
    }

    override fun toString(): String {
        return "DemandSidePlatform(id=$id)"
    }

    /**
     * Hashing id alone keeps hashCode consistent with equals.
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DemandSidePlatform) return false

        if (id != other.id) return false

        return true
    }
}
