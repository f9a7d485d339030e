/*
 * Int playback codes; page load and viewport entry come with sound on or off, while click and
 * mouse-over come only with sound on.
 */
package vn.ralrerio.sdk.adnetwork.models.bid

class PlaybackMethod{
    companion object{
        const val PAGE_LOAD_SOUND_ON: Int = 1
        const val PAGE_LOAD_SOUND_OFF: Int = 2
        const val ON_CLICK_SOUND_ON: Int = 3
        const val MOUSE_OVER_SOUND_ON: Int = 4
        const val ENTER_VIEWPORT_SOUND_ON: Int = 5
        const val ENTER_VIEWPORT_SOUND_OFF: Int = 6
    }
}
