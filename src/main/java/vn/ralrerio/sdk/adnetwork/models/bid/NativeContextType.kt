/*
 * Int codes for NativeAdRequest.contextTypeID, which stays null unless set.
 */
package vn.ralrerio.sdk.adnetwork.models.bid

class NativeContextType {
    companion object {
        const val CONTENT_CENTRIC: Int = 1
        const val SOCIAL_CENTRIC: Int = 2
        const val PRODUCT: Int = 3
    }
}
