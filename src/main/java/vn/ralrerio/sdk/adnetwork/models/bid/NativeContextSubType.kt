/*
 * Int codes for NativeAdRequest.contextSubTypeID; each code's tens digit matches a
 * NativeContextType code, so 20–22 belong under SOCIAL_CENTRIC (2).
 */
package vn.ralrerio.sdk.adnetwork.models.bid

class NativeContextSubType {
    companion object {
        const val GENERAL: Int = 10
        const val PRIMARILY_ARTICLE: Int = 11
        const val PRIMARILY_VIDEO: Int = 12
        const val PRIMARILY_AUDIO: Int = 13
        const val PRIMARILY_IMAGE: Int = 14
        const val USER_GENERATED: Int = 15
        const val SOCIAL_CONTENT: Int = 20
        const val PRIMARILY_EMAIL: Int = 21
        const val PRIMARILY_CHAT: Int = 22
        /**
         * The 30s pair with NativeContextType.PRODUCT (3).
         */
        const val SELLING_PRODUCTS: Int = 30
        const val APPLICATION_STORE: Int = 31
        const val PRODUCT_REVIEW_SITE: Int = 32
    }
}
