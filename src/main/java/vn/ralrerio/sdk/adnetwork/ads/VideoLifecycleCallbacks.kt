package vn.ralrerio.sdk.adnetwork.ads

import androidx.annotation.Keep

/**
 * Playback events of an AdMediaView, implemented by the host app. Times are in milliseconds.
 */
@Keep
interface VideoLifecycleCallbacks {
    /**
     * duration is the full length of the video.
     */
    fun onVideoStart(duration: Int)
    /**
     * position is counted from the start of the video.
     */
    fun onVideoProgress(position: Int)
    fun onVideoPause()
    fun onVideoResume()
    fun onVideoMute(isMuted: Boolean)
    fun onVideoEnd()
    fun onVideoError()
}
