/*
 * Start-delay codes as Int constants: PRE_ROLL is 0 and the generic ones are negative.
 */
package vn.ralrerio.sdk.adnetwork.models.bid

class VideoStartDelay {
    companion object {
        const val PRE_ROLL = 0
        const val GENERIC_MID_ROLL = -1
        const val GENERIC_POST_ROLL = -2
        const val MID_ROL = 4
    }
}
