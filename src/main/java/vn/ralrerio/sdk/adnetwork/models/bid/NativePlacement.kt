/*
 * Int codes for NativeAdRequest.placementTypeID, whose default of 1 is IN_FEED_OF_CONTENT.
 */
package vn.ralrerio.sdk.adnetwork.models.bid

class NativePlacement {
    companion object {
        const val IN_FEED_OF_CONTENT: Int = 1
        const val ATOMIC_UNIT: Int = 2
        const val OUTSIDE_CORE_CONTENT: Int = 3
        const val RECOMMENDATION_WIDGET: Int = 4
    }
}
