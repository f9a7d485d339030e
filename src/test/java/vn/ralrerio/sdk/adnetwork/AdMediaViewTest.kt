/*
 * Tests AdMediaView under Robolectric. An image MediaContent is loaded through Glide into an
 * ImageView child. A VAST MediaContent plays through a shadowed MediaPlayer, and its controls and
 * lifecycle send VAST tracker hits to the server at standIn.base and call VideoLifecycleCallbacks
 * in a fixed order. Preparation, playback progress and tracker sends all run by advancing the main
 * looper. The tests read children by index: 0 is the TextureView, 1 the control bar and 3 the
 * ImageView. A last test checks that VastParser groups tracker URLs by event name.
 */
package vn.ralrerio.sdk.adnetwork

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import android.view.TextureView
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import vn.ralrerio.sdk.adnetwork.ads.AdMediaView
import vn.ralrerio.sdk.adnetwork.ads.NativeAd
import vn.ralrerio.sdk.adnetwork.ads.VideoLifecycleCallbacks
import vn.ralrerio.sdk.extension.VastParser
import vn.ralrerio.sdk.setUpSdk
import vn.ralrerio.sdk.standIn
import vn.ralrerio.sdk.waitUntil

@RunWith(RobolectricTestRunner::class)
class AdMediaViewTest {
    /**
     * Recreated before each test and set as the activity's content view, so layout gives it a
     * nonzero width before content is set.
     */
    private lateinit var media: AdMediaView

    @Before
    fun setUp() {
        setUpSdk()
        // Clears Glide's singleton so no Glide state carries over from an earlier test.
        Glide.tearDown()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        media = AdMediaView(activity).also { activity.setContentView(it) }
        // Runs the layout queued by setContentView, so media.width is known when a test sets
        // content.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Advances the main looper's clock in one-second steps and runs what is due at each step, so
     * play(8) carries an 8000 ms video from its start to completion.
     */
    private fun play(seconds: Int) = repeat(seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000)) }

    /**
     * Reads the private mediaPlayer field by reflection and wraps it in its Robolectric shadow, so
     * tests can read volumes and fire the error listener. Renaming that field breaks these tests
     * at run time.
     */
    private fun AdMediaView.player() =
        shadowOf(AdMediaView::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(this) as MediaPlayer)

    /** The callbacks a view reports, in order. */
    private class Events : VideoLifecycleCallbacks {
        val all = mutableListOf<String>()
        override fun onVideoStart(duration: Int) { all.add("start $duration") }
        // Progress is not recorded, so the order of events in all does not depend on how often
        // progress fires.
        override fun onVideoProgress(position: Int) {}
        override fun onVideoPause() { all.add("pause") }
        override fun onVideoResume() { all.add("resume") }
        override fun onVideoMute(isMuted: Boolean) { all.add("mute $isMuted") }
        override fun onVideoEnd() { all.add("end") }
        override fun onVideoError() { all.add("error") }
    }

    @Test
    fun imageContentIsLoadedIntoAnImageViewThroughGlide() {
        media.mediaContent = NativeAd.MediaContent("r1", mainImage = "${standIn.base}/img/main.png")
        // The ImageView is in place as soon as content is set, but its drawable arrives
        // asynchronously, so it is polled.
        assertTrue(media.getChildAt(3) is ImageView)
        waitUntil { (media.getChildAt(3) as ImageView).drawable != null }
    }

    @Test
    fun videoPlaysVastWithTrackersControlsAndCallbacks() {
        // MediaInfo(8000, 0) gives this URL an 8000 ms duration and no preparation delay in
        // ShadowMediaPlayer.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("${standIn.base}/media/video.mp4"), ShadowMediaPlayer.MediaInfo(8000, 0)
        )
        val events = Events()
        media.videoLifecycleCallbacks = events
        (media.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        media.mediaContent = NativeAd.MediaContent("r1", vastTag = standIn.vast())
        // the MediaFile's 640x360 sizes the texture to the view's width
        val texture = media.getChildAt(0) as TextureView
        // A zero width would let the height check below pass trivially with 0.
        assertTrue(media.width > 0)
        // Integer math, e.g. a 480 px width gives 480 * 360 / 640 = 270.
        assertEquals(media.width * 360 / 640, texture.layoutParams.height)
        waitUntil { standIn.hits("/track/vast/impression").size == 1 }

        val player = media.player()
        val controls = media.getChildAt(1) as ViewGroup
        // Child 0 of the bar toggles play and pause, and child 1 toggles mute, as the clicks below
        // show.
        val (playButton, muteButton) = controls.getChildAt(0) to controls.getChildAt(1)
        play(1) // prepared at once
        playButton.performClick() // pause
        play(2) // the quartile loop sees the pause and ends
        playButton.performClick() // play: a new loop sends the quartiles
        muteButton.performClick()
        assertEquals(7f / 15, player.leftVolume) // the stream's 7 of 15 steps, as a 0..1 scalar
        muteButton.performClick()
        play(8) // the quartiles as the position passes 25, 50 and 75%, then completes
        playButton.performClick() // replay
        play(4)

        val expected = mapOf("impression" to 1, "start" to 1, "firstQuartile" to 2, "midpoint" to 1, "thirdQuartile" to 1,
            "pause" to 1, "resume" to 2, "mute" to 2, "unmute" to 1, "complete" to 1)
        // Tracker requests arrive asynchronously, so this polls until every count matches at once.
        waitUntil { expected.all { (event, count) -> standIn.hits("/track/vast/$event").size == count } }
        // Traced: the video starts muted, so "mute true" follows start. The first mute click
        // unmutes and the second mutes again, giving mute 2 and unmute 1 above. Resume follows the
        // pause and the replay. The 4 s replay passes 25% (2000 ms) again, giving a second
        // firstQuartile but no second midpoint. Start is reported only once.
        assertEquals(listOf("start 8000", "mute true", "pause", "resume", "mute false", "mute true", "end", "resume"), events.all)

        // A MediaFile that can't be opened sends the NotViewable tracker.
        AdMediaView(media.context).mediaContent = NativeAd.MediaContent("r2", vastTag = standIn.vast().replace("video.mp4", "none.mp4"))
        waitUntil { standIn.hits("/track/vast/NotViewable").size == 1 }
    }

    @Test
    fun contentSetBeforeLayoutFillsTheViewAndAnErrorAfterPrepareIsAnError() {
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("${standIn.base}/media/video.mp4"), ShadowMediaPlayer.MediaInfo(8000, 0)
        )
        val activity = media.context as Activity
        // Both views get their content while detached, so neither has a size yet.
        val image = AdMediaView(activity).apply { mediaContent = NativeAd.MediaContent("r1", mainImage = "${standIn.base}/img/main.png") }
        val events = Events()
        val video = AdMediaView(activity).apply {
            videoLifecycleCallbacks = events
            mediaContent = NativeAd.MediaContent("r2", vastTag = standIn.vast())
        }
        play(1) // prepared before it is attached
        // The test only requires that resume before attachment does not throw or disturb the later
        // layout.
        video.resume() // before its texture exists
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // -1 is MATCH_PARENT, so the views are full width and 100 px and 300 px tall.
            addView(image, -1, 100)
            addView(video, -1, 300)
        })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(image.width to 100, image.getChildAt(3).let { it.width to it.height })
        // The texture keeps the width-derived height rather than the 300 px slot, e.g. a 480 px
        // width gives 270.
        assertEquals(video.width to video.width * 360 / 640, video.getChildAt(0).layoutParams.let { it.width to it.height })

        video.player().invokeErrorListener(1, 0)
        // An error after preparation must be reported as onVideoError and must not also produce
        // onVideoEnd.
        assertEquals("error", events.all.last())
        assertTrue("end" !in events.all)
    }

    @Test
    fun vastParserGroupsTrackersByEvent() {
        // Tracker URLs are trimmed and unwrapped from CDATA. Two start trackers keep document
        // order. ClickTracking is keyed as click. Impression and ClickThrough do not appear in the
        // map.
        val xml = "<VAST><Ad><InLine><Impression>https://i</Impression><ViewableImpression>" +
            "<NotViewable><![CDATA[ https://n ]]></NotViewable></ViewableImpression><Creatives><Creative><Linear>" +
            "<TrackingEvents><Tracking event=\"start\"> https://s1 </Tracking><Tracking event=\"start\"><![CDATA[https://s2]]>" +
            "</Tracking><Tracking event=\"pause\">https://p</Tracking></TrackingEvents><VideoClicks><ClickThrough>https://l" +
            "</ClickThrough><ClickTracking>https://c</ClickTracking></VideoClicks></Linear></Creative></Creatives></InLine></Ad></VAST>"
        val expected = mapOf(
            "start" to listOf("https://s1", "https://s2"), "pause" to listOf("https://p"),
            "click" to listOf("https://c"), "NotViewable" to listOf("https://n")
        )
        assertEquals(expected, VastParser(xml).trackers())
    }
}
