package vn.ralrerio.sdk.adnetwork.models.bid

/**
 * How video or audio content may be delivered.
 */
enum class DeliveryMethod(private val value: Int) {
    /**
     * The codes run from 1 to 3 in declaration order.
     */
    STREAMING(1),
    PROGRESSIVE(2),
    DOWNLOAD(3)
}
