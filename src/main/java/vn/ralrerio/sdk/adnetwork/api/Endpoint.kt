/*
 * Describes an endpoint; the one-argument constructor sets id and type to "core".
 */
package vn.ralrerio.sdk.adnetwork.api

data class Endpoint(
    val id: String,
    val url: String,
    val type: String,
    val directDeal: Boolean
) {
    constructor(url: String) : this("core", url, "core", false)
}
