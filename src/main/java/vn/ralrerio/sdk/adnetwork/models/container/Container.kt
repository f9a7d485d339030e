/*
 * Gson-mapped container that ties a Core endpoint to its inventories, an optional
 * DemandSidePlatform list and a Capping record. equals, hashCode and toString look only at id,
 * core, inventories, platforms and capping. Two containers that differ only in configurationID or
 * in the private name, publisherId, status or url therefore count as equal.
 */
package vn.ralrerio.sdk.adnetwork.models.container

import com.google.gson.annotations.SerializedName

class Container(
    @SerializedName("id")
    val id: Int,

    @SerializedName("core")
    val core: Core,

    @SerializedName("inventories")
    val inventories: List<Inventory>,

    @SerializedName("dsps")
    val platforms: List<DemandSidePlatform>?,

    @SerializedName("capping")
    val capping: Capping,

    var configurationID: String? = null,

    @SerializedName("name")
    private val name: String?,

    @SerializedName("publisher_id")
    private val publisherId: String?,

    @SerializedName("status")
    private val status: String?,

    @SerializedName("url")
    private val url: String?
) {
    /**
     * As a data class, Core's equality covers all four fields, private ones included.
     */
    data class Core(
        @SerializedName("url")
        val url: String,

        @SerializedName("type")
        private val type: String,

        @SerializedName("name")
        private val name: String,

        @SerializedName("domain")
        private val domain: String
    )

    override fun toString(): String {
        return "Container(id=$id, core=$core, inventories=$inventories, platforms=$platforms, capping=$capping)"
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + core.hashCode()
        result = 31 * result + inventories.hashCode()
        result = 31 * result + (platforms?.hashCode() ?: 0)
        result = 31 * result + capping.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Container) return false

        if (id != other.id) return false
        if (core != other.core) return false
        if (inventories != other.inventories) return false
        // DemandSidePlatform.equals compares only id, so these lists match when their ids match in
        // the same order.
        if (platforms != other.platforms) return false
        if (capping != other.capping) return false

        return true
    }
}
