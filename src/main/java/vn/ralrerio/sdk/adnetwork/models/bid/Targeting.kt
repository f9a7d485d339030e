/*
 * Targeting values with no @SerializedName, so Gson's default naming maps each property by its
 * Kotlin name, e.g. cacheIdAiCactus.
 */
package vn.ralrerio.sdk.adnetwork.models.bid

/**
 * Objects for overriding targeting parameter defaults.
 */
class Targeting{
    var pb: String? = null
    var deal: String? = null
    var env: String? = null
    var cacheId: String? = null
    var bidder: String? = null
    /**
     * Each AiCactus-suffixed property has a plain counterpart, such as pbAiCactus beside pb, and
     * the two are set separately.
     */
    var bidderAiCactus: String? = null
    var dealAiCactus: String? = null
    var envAiCactus: String? = null
    var uuidAiCactus: String? = null
    var cachePath: String? = null
    var cacheHost: String? = null
    var cachePathAiCactus: String? = null
    var pbAiCactus: String? = null
    var cacheIdAiCactus: String? = null
    var uuid: String? = null
    var cacheHostAiCactus: String? = null
}
