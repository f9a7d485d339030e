/*
 * Models a bid request as one JSON object, with Gson reading each property's key from its
 * @SerializedName. Only the id is needed to build it; callers then fill the public impressions,
 * app, device, user and ext.
 */
package vn.ralrerio.sdk.adnetwork.api

import com.google.gson.annotations.SerializedName

import vn.ralrerio.sdk.adnetwork.models.bid.ApplicationInfo
import vn.ralrerio.sdk.adnetwork.models.bid.Device
import vn.ralrerio.sdk.adnetwork.models.bid.Impression
import vn.ralrerio.sdk.adnetwork.models.bid.Regs
import vn.ralrerio.sdk.adnetwork.models.bid.Source
import vn.ralrerio.sdk.adnetwork.models.bid.User

/**
 * Only id is in the primary constructor, so the generated equals, hashCode and copy use id alone.
 * Two requests with the same id but different impressions compare equal, and copy returns a
 * request whose body fields are back at their defaults.
 */
data class BidRequest (
    @SerializedName("id") val id: String,
) {
    // Impressions attributes
    @SerializedName("imp")
    var impressions: Array<Impression>? = null

    // Application attributes
    @SerializedName("app")
    var app: ApplicationInfo? = null

    // Device attributes
    @SerializedName("device")
    var device: Device? = null

    // User attributes
    @SerializedName("user")
    var user: User? = null
    @SerializedName("test")
    private var test: Int? = null
    @SerializedName("at")
    private var at: Int? = null
    @SerializedName("tmax")
    private var tmax: Int? = null
    @SerializedName("wseat")
    private var wseat: Array<String>? = null
    @SerializedName("bseat")
    private var bseat: Array<String>? = null
    @SerializedName("allimps")
    private var allImps: Int? = null
    @SerializedName("cur")
    private var currencies: Array<String>? = null
    @SerializedName("wlang")
    private var languages: Array<String>? = null
    @SerializedName("bcat")
    private var blockedCategories: Array<String>? = null
    @SerializedName("badv")
    private var blockedAdvertisers: Array<String>? = null
    @SerializedName("bapp")
    private var blockedApps: Array<String>? = null
    /**
     * Unlike the other optional fields, source starts as a new Source object rather than null.
     */
    @SerializedName("source")
    private var source: Source = Source()

    // Regulations attributes
    @SerializedName("regs")
    private var regs: Regs? = null
    @SerializedName("ext")
    var ext: Map<String, Any?>? = null
}
