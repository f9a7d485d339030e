/*
 * Five volume modes whose private codes 0 to 4 equal their ordinals.
 */
package vn.ralrerio.sdk.adnetwork.models.bid

enum class VolumeMode (private val value: Int) {
    NONE(0),
    AVERAGE(1),
    PEAK(2),
    LOUDNESS(3),
    CUSTOM(4)
}
