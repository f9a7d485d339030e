/*
 * Two companion modes with Int codes; Gson's default enum handling writes the name, not the
 * private value.
 */
package vn.ralrerio.sdk.adnetwork.models.bid

enum class VideoCompanion (private val value: Int) {
    CONCURRENT(0),
    END_CARD(1)
}
