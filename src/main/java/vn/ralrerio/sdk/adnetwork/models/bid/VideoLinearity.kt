/*
 * Int constants rather than an enum, so fields typed Int accept them unchecked.
 */
package vn.ralrerio.sdk.adnetwork.models.bid

class VideoLinearity {
    companion object {
        const val IN_STREAM = 1
        const val OVERLAY = 2
    }
}
