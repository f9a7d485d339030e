/*
 * Compile-time Int codes for video protocols, passed around as raw numbers rather than enums.
 */
package vn.ralrerio.sdk.adnetwork.models.bid

/**
 * Supported video protocols.
 */
class Protocol {
    companion object {
        const val VAST_1: Int = 1
        const val VAST_2: Int = 2
        const val VAST_3: Int = 3
        /**
         * Wrappers for VAST 1–3 are numbered after all three base versions, so the codes don't
         * alternate base and wrapper.
         */
        const val VAST_1_WRAPPER: Int = 4
        const val VAST_2_WRAPPER: Int = 5
        const val VAST_3_WRAPPER: Int = 6
        const val VAST_4: Int = 7
        const val VAST_4_WRAPPER: Int = 8
        const val DAAST_1: Int = 9
        const val DAAST_1_WRAPPER: Int = 10
    }
}
