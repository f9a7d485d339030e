package vn.ralrerio.sdk.adnetwork.ads

import android.content.Context
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.Keep
import com.bumptech.glide.Glide
import java.io.StringReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import vn.ralrerio.sdk.R
import vn.ralrerio.sdk.extension.VastParser

@Keep
class AdMediaView @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attributeSet, defStyleAttr), TextureView.SurfaceTextureListener,
    View.OnLayoutChangeListener {
    private lateinit var mediaPlayer: MediaPlayer
    private lateinit var textureView: TextureView
    lateinit var nativeAd: NativeAd
    var videoLifecycleCallbacks: VideoLifecycleCallbacks? = null
    /**
     * This starts true and stays true until onPrepared; a playback error sets it again. A
     * completion that arrives without a successful prepare, or after an error, is reported as an
     * error and hides the view.
     */
    private var hasError: Boolean = true
    private lateinit var btnPlay: ImageView
    private lateinit var btnMute: ImageView
    lateinit var durationView: TextView
    private var trackingList: HashMap<String, ArrayList<String>> = HashMap()
    private lateinit var vastParser: VastParser

    private lateinit var mainImageView: ImageView
    private lateinit var lnController: LinearLayout
    private lateinit var mainImageUrl: String
    private var jobMediaPlayerOnSeekPosition: Job? = null
    private var sizeRatio = 0f

    var mScaleType: ImageView.ScaleType = ImageView.ScaleType.FIT_XY

    var showVideoController = false
        set(value) {
            lnController.visibility = if (value) VISIBLE else GONE
            field = value
        }

    var showDuration = false

    private val audioManager by lazy {
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }
    private var originalVolume: Int = 0

    var mediaContent: NativeAd.MediaContent? = null
        set(value) {
            field = value
            if (value != null && value.hasVideoContent()) {
                vastParser = VastParser(mediaContent?.vastTag.toString())
                // Collect the MediaFile attributes and its URL from the VAST document
                val parser = XmlPullParserFactory.newInstance().newPullParser()
                parser.setInput(StringReader(vastParser.vastXml))
                var eventType = parser.eventType
                val map: MutableMap<String, String> = mutableMapOf()
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG && parser.name == "MediaFile") {
                        for (index in 0 until parser.attributeCount) {
                            val key = parser.getAttributeName(index)
                            val value = parser.getAttributeValue(index)
                            map[key] = value
                        }
                        // The URL is taken from the text node right after the MediaFile start tag.
                        // If several MediaFile elements exist, the last one's attributes and URL
                        // win.
                        parser.next()
                        val innerText = parser.text
                        map["url"] = innerText
                    }
                    eventType = parser.next()
                }
                val url = map["url"] ?: ""
                // A missing width or height becomes 0. A non-numeric value throws
                // NumberFormatException from toInt().
                val width = map["width"]?.toInt() ?: 0
                val height = map["height"]?.toInt() ?: 0

                // The trackers come first, so a MediaFile that can't be opened sends NotViewable.
                trackingList = vastParser.trackers()
                setMediaFile(url, width, height)
                val impressionParser = XmlPullParserFactory.newInstance().newPullParser()
                impressionParser.setInput(StringReader(vastParser.vastXml))
                var impressionEventType = impressionParser.eventType
                val impList: MutableList<String> = mutableListOf()
                while (impressionEventType != XmlPullParser.END_DOCUMENT) {
                    if (impressionEventType == XmlPullParser.START_TAG && impressionParser.name == "Impression") {
                        impressionParser.next()
                        val text = impressionParser.text
                        impList.add(text)
                    }
                    impressionEventType = impressionParser.next()
                }
                for (imp in impList) {
                    // Impressions are sent right away when video content is set, before the player
                    // is prepared. The "imp" trackers are sent separately once playback starts.
                    AdController.getInstance(context).sendTracker(imp, mediaContent?.requestId.toString())
                }
            } else {
                // For image content, mainImage is turned into text and loaded with Glide. A null
                // image becomes the text "null".
                mainImageUrl = mediaContent?.mainImage.toString()
                val imageView = ImageView(context)
                imageView.adjustViewBounds = true
                imageView.scaleType = mScaleType
                imageView.setOnClickListener {
                    nativeAd.performAdClicked(imageView.context) { true }
                }
                mainImageView = imageView
                // The image fills this view, also when it is set before the view is laid out.
                imageView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                addView(mainImageView)
                Glide.with(context).load(mainImageUrl).into(mainImageView)
            }
        }

    var currentTime: Int = 0
        get() = mediaPlayer.currentPosition
        set(value) {
            field = value
        }

    var mutedOnStart: Boolean = true
        set(value) {
            field = value
            // mute() and unMute() report onVideoMute, once per toggle.
            if (value) {
                mute()
            } else {
                unMute()
            }
        }

    private var isPlaying = false
        set(value) {
            field = value
            if (value) {
                videoLifecycleCallbacks?.onVideoResume()
            } else {
                videoLifecycleCallbacks?.onVideoPause()
            }
            if (value) {
                mediaPlayer.start()
                btnPlay.setImageResource(R.drawable.ic_pause)
                trackingList["resume"]?.forEach {
                    AdController.getInstance(context).sendTracker(it)
                }
            } else {
                mediaPlayer.pause()
                btnPlay.setImageResource(R.drawable.ic_play)
                trackingList["pause"]?.forEach {
                    AdController.getInstance(context).sendTracker(it)
                }

            }

        }

    private var isCompleted: Boolean = false

    init {
        initController()
        initMediaPlayer()
        initDuration()
        // The constructor helpers already added their views, so they are removed and added again
        // in a fixed z-order: video, controls, duration.
        removeAllViews()
        addView(textureView)
        addView(lnController)
        addView(durationView)
        hasError = true
        trackingList = HashMap()
        mScaleType = ImageView.ScaleType.FIT_XY
    }

    private fun mute() {
        btnMute.setImageResource(R.drawable.ic_mute)
        // The stream volume is remembered so unMute can restore it. MediaPlayer.setVolume expects
        // a scalar from 0 to 1, while the stream volume is a step index, so unMute scales it.
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        mediaPlayer.setVolume(0f, 0f)
        videoLifecycleCallbacks?.onVideoMute(true)
        trackingList["mute"]?.forEach {
            AdController.getInstance(context).sendTracker(it)

        }
    }

    private fun unMute() {
        btnMute.setImageResource(R.drawable.ic_unmute)
        // When no volume was saved, the current stream volume is used.
        if (originalVolume == 0) {
            originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        }
        val volume: Float = originalVolume.toFloat() / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        mediaPlayer.setVolume(volume, volume)
        videoLifecycleCallbacks?.onVideoMute(false)
        trackingList["unmute"]?.forEach {
            AdController.getInstance(context).sendTracker(it)

        }
    }

    private fun initMediaPlayer() {
        textureView = TextureView(context)
        textureView.surfaceTextureListener = this
        textureView.addOnLayoutChangeListener(this)
        this.textureView.setOnClickListener {
            nativeAd.performAdClicked(context) { true }
            // The click is forwarded to the ad first. Trackers are only sent when any are loaded.
            if (trackingList.isEmpty()) return@setOnClickListener
            trackingList["click"]?.forEach {
                AdController.getInstance(context).sendTracker(it)
            }
        }
        mediaPlayer = MediaPlayer()
        mediaPlayer.setAudioAttributes(
            AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build()
        )

        mediaPlayer.setOnCompletionListener {
            // Completion before prepare, or after an error, means playback failed. The error
            // callback runs and the view is hidden instead of sending "complete".
            if (hasError) {
                videoLifecycleCallbacks?.onVideoError()
                this.visibility = GONE
                return@setOnCompletionListener
            }
            trackingList["complete"]?.forEach {
                AdController.getInstance(context).sendTracker(it)
            }
            // Trackers are cleared once complete has been sent, so later events such as pause or
            // mute send nothing until replay reloads them.
            trackingList.clear()
            btnPlay.setImageResource(R.drawable.ic_replay)
            isCompleted = true
            jobMediaPlayerOnSeekPosition?.cancel()
            videoLifecycleCallbacks?.onVideoEnd()
        }
        mediaPlayer.setOnPreparedListener {
            hasError = false
            mediaPlayer.start()
            // The duration label's visibility is set after a 100 ms post, so showDuration can
            // still be changed right after prepare. The view's own queue holds it until the view
            // is attached.
            postDelayed({
                durationView.visibility = if (showDuration) VISIBLE else GONE
            }, 100)
            videoLifecycleCallbacks?.onVideoStart(mediaPlayer.duration)
            // Playback starts, then the mute state is applied. Each mute or unmute also calls
            // onVideoMute and sends the mute or unmute trackers.
            if (mutedOnStart) {
                mute()
            } else {
                unMute()
            }
            btnPlay.visibility = VISIBLE
            btnMute.visibility = VISIBLE
            trackingList["start"]?.forEach { AdController.getInstance(context).sendTracker(it) }
            trackingList["imp"]?.forEach { AdController.getInstance(context).sendTracker(it) }
            initJobOnSeekListener()
        }
        mediaPlayer.setOnErrorListener { _, _, _ ->
            trackingList["NotViewable"]?.forEach {
                AdController.getInstance(context).sendTracker(it)
            }
            // Returning false makes MediaPlayer call the completion listener next. That is where
            // the error handling above runs, also for an error after a successful prepare.
            hasError = true
            return@setOnErrorListener false
        }
    }

    private fun initDuration() {
        durationView = TextView(context)
        durationView.visibility = GONE
        val lp = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )

        durationView.layoutParams = lp
        durationView.setTextColor(Color.WHITE)
        durationView.textSize = 16f
        val durationParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        durationParams.gravity = Gravity.END or Gravity.BOTTOM
        durationParams.bottomMargin = 20
        durationParams.marginEnd = 20
        addView(durationView, durationParams)
    }

    private fun initController() {
        val layoutParams = LayoutParams(
            45,
            45,
        )
        layoutParams.marginStart = 10
        btnPlay = ImageView(context)
        btnPlay.layoutParams = layoutParams
        btnPlay.visibility = GONE
        btnPlay.setOnClickListener {
            // After completion, a tap reloads the trackers, seeks to the start and plays again
            // with the quartile loop restarted.
            if (isCompleted) {
                trackingList = vastParser.trackers()
                isCompleted = false
                mediaPlayer.seekTo(0)
                btnPlay.setImageResource(R.drawable.ic_pause)
                isPlaying = true
                initJobOnSeekListener()
            } else {
                // Otherwise the tap toggles play and pause based on the player's real state, not
                // the cached flag; playing again starts a new quartile loop.
                isPlaying = !mediaPlayer.isPlaying
                if (isPlaying) initJobOnSeekListener()
            }

        }
        btnPlay.setImageResource(R.drawable.ic_pause)
        btnMute = ImageView(context)
        btnMute.layoutParams = layoutParams
        btnMute.visibility = GONE
        btnMute.setOnClickListener {
            mutedOnStart = !mutedOnStart
        }
        lnController = LinearLayout(context)
        lnController.orientation = LinearLayout.HORIZONTAL
        lnController.gravity = Gravity.START or Gravity.BOTTOM
        lnController.addView(btnPlay)
        lnController.addView(btnMute)
        val params = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.BOTTOM
        params.marginStart = 10
        params.bottomMargin = 10
        addView(lnController, params)
    }

    private fun processTrackers(progress: Int) {
        if (isCompleted) return

        val eventName = when {
            // Percent is checked from the top down, so one tick names only the highest quartile
            // reached; the lower ones a jump skipped are sent first, below.
            progress >= 75 -> "thirdQuartile"
            progress >= 50 -> "midpoint"
            progress >= 25 -> "firstQuartile"
            else -> ""
        }
        if (progress >= 50) processTrackers(progress - 25)
        val trackers = trackingList[eventName] ?: mutableListOf()

        for (tracker in trackers) {
            AdController.getInstance(context).sendTracker(tracker)
        }

        // Each quartile fires once per playback because its key is removed after sending. The
        // replay button restores the map from vastParser.trackers().
        trackingList.remove(eventName)
    }

    private fun setMediaFile(currentMediaUrl: String, currentWidth: Int, currentHeight: Int) {

        // The aspect ratio is height/width. A 1280x720 file gives 0.5625, so a 400 px wide view
        // gets a 225 px high texture. A zero width gives Infinity or NaN. Before this view is laid
        // out its width is 0; onLayoutChange sizes the texture again once it is known.
        sizeRatio = currentHeight.toFloat() / currentWidth
        try {
            val videoPreviewParams = FrameLayout.LayoutParams(
                this.width,
                (this.width * sizeRatio).toInt()
            )
            textureView.layoutParams = videoPreviewParams
            mediaPlayer.reset()
            mediaPlayer.setDataSource(currentMediaUrl)
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            e.printStackTrace()
            trackingList["NotViewable"]?.forEach {
                AdController.getInstance(context).sendTracker(it)
            }
        }
    }

    private fun calculateProgressPercentage(): Int {
        val totalDuration = mediaPlayer.duration
        // A zero duration would divide by zero, so it returns 0% and no quartile fires.
        if (totalDuration == 0) return 0
        val currentProgress = mediaPlayer.currentPosition
        // Integer percent of the duration. For example, 45,000 ms played of 60,000 ms gives
        // 4,500,000 / 60,000 = 75.
        val percentage = (currentProgress * 100) / totalDuration
        return percentage
    }

    private fun initJobOnSeekListener() {
        // The earlier job is cancelled, so only one loop reports progress at a time.
        jobMediaPlayerOnSeekPosition?.cancel()
        jobMediaPlayerOnSeekPosition = CoroutineScope(Dispatchers.Main).launch {
            while (isActive) {
                // The loop ends as soon as playback stops, including on pause. resume(), the play
                // button and replay start a new loop through initJobOnSeekListener().
                if (!mediaPlayer.isPlaying) return@launch
                // The percentage is read before the one-second delay, so quartiles are judged on
                // the position from a second earlier.
                val percentage = calculateProgressPercentage()
                delay(1000)
                videoLifecycleCallbacks?.onVideoProgress(mediaPlayer.currentPosition)
                try {
                    val duration = mediaPlayer.duration
                    val currentPosition = mediaPlayer.currentPosition
                    // The label shows the time left as mm:ss. For example, 95,400 ms left gives 95
                    // s, shown as 01:35.
                    val remainingTime = duration - currentPosition
                    val seconds = remainingTime / 1000
                    val minutes = seconds / 60
                    val secs = seconds % 60
                    val timeStr = String.format("%02d:%02d", minutes, secs)
                    durationView.text = timeStr
                } catch (_: Exception) {
                }
                if (percentage < 25) continue
                processTrackers(percentage)
            }
        }
    }


    /**
     * The player is released here, so the view cannot play again after it is detached.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        try {
            mediaPlayer.release()
        } catch (e: Exception) {

        }
        textureView.surfaceTextureListener = null
        textureView.removeOnLayoutChangeListener(this)
        textureView.surfaceTexture?.release()
        jobMediaPlayerOnSeekPosition?.cancel()
    }


    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        mediaPlayer.setSurface(Surface(surface))
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        mediaPlayer.setSurface(Surface(surface))
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // Returning false leaves the SurfaceTexture to be released in onDetachedFromWindow.
        return false
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        // This runs on every frame, so each frame creates a new Surface and sets it on the player.
        mediaPlayer.setSurface(Surface(surface))
    }

    override fun onLayoutChange(
        v: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        if (sizeRatio > 0 && textureView.layoutParams.width != width) {
            textureView.layoutParams = FrameLayout.LayoutParams(width, (width * sizeRatio).toInt())
        }
    }

    fun pause() {
        if (isCompleted) return
        isPlaying = false
    }

    fun resume() {
        // If the texture is not ready yet, surfaceTexture is null and no Surface is set here;
        // onSurfaceTextureAvailable sets it once the texture is ready.
        textureView.surfaceTexture?.let { mediaPlayer.setSurface(Surface(it)) }
        initJobOnSeekListener()
        try {
            // A completed ad is not restarted by resume(). Only the replay button restarts it.
            if (isCompleted) return
            isPlaying = true

        } catch (_: Exception) {

        }
    }
}
