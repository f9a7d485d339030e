/*
 * An abstract FrameLayout base for ad views that reads a unit id and a size code from XML
 * attributes, draws a centred title and sizes itself and its WebView children. Setting unitId or
 * size reruns applyDefaults and invalidates the view, so the text colour and title are recomputed
 * before the next draw. onMeasure first lets FrameLayout measure, then replaces the result
 * according to the action string and AdSize. It finally measures each WebView child exactly to its
 * own computed size, which in the collapse case is taller than the view itself. Subclasses supply
 * loading and adaptive sizing.
 */
package vn.ralrerio.sdk.adnetwork.ads

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.view.View.MeasureSpec
import android.view.accessibility.AccessibilityNodeInfo
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.annotation.Keep
import androidx.core.content.ContextCompat
import androidx.core.view.children
import vn.ralrerio.sdk.R

@Keep
abstract class BaseAdView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attributeSet, defStyleAttr) {
    /**
     * Every assignment, including the one in init, calls applyDefaults and requests a redraw;
     * applyDefaults treats null the same as -1.
     */
    var unitId: Int? = null
        set(value) {
            field = value
            applyDefaults()
            invalidate()
        }
    var size: AdSize = AdSize.BANNER
        set(value) {
            field = value
            applyDefaults()
            invalidate()
        }

    /**
     * applyDefaults reads type, but type has no setter, so changing it takes effect only when
     * unitId or size is next assigned.
     */
    var type = AdType.BANNER

    /**
     * Selects the onMeasure branch; any string other than "expand", "collapse" or "full_width"
     * falls to the size-based default. Assigning it does not request a new layout by itself.
     */
    var action = ""
        set(value) {
            field = value
        }

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textSize = 48f
    }

    /**
     * Starts empty, and applyDefaults only ever clears it; onDraw measures and centres whatever it
     * holds.
     */
    private var title: String = ""
    private val titleRect = Rect()

    init {
        context.obtainStyledAttributes(attributeSet, R.styleable.BaseAdView, 0, 0).also {
            // When the attribute is absent the unit id becomes -1, which applyDefaults treats as
            // no unit.
            unitId = it.getInteger(R.styleable.BaseAdView_acAdUnitId , -1)

            // Code 0 (the default) and any code above 5 give BANNER, and codes 1 to 5 give the
            // listed sizes. A negative code skips the assignment, leaving size at its initial
            // BANNER.
            val size = it.getInt(R.styleable.BaseAdView_acAdSize , 0)
            if (size > - 1) {
                this.size = when(size) {
                    1 -> AdSize.FULL_BANNER
                    2 -> AdSize.LARGE_BANNER
                    3 -> AdSize.RECTANGLE
                    4 -> AdSize.MEDIUM_RECTANGLE
                    5 -> AdSize.VIDEO
                    else -> AdSize.BANNER
                }
            }
        }.recycle()
        applyDefaults()
    }

    abstract fun loadAd(adRequest: AdRequest)
    abstract fun adaptiveSize(width: Int)

    private fun applyDefaults() {
        // Only a missing or negative unit id resets the title of a banner
        if ((unitId ?: -1) < 0 && type == AdType.BANNER) {
            title = ""
        }

        // In the layout editor with no valid unit id the text is white; in every other case it is
        // black.
        if (isInEditMode && (unitId ?: -1) < 0) {
            textPaint.color = Color.WHITE
        } else {
            textPaint.color = Color.BLACK
        }
        setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))
    }

    /**
     * On API 30 and above this reads the accessibility visible-to-user flag. Earlier versions
     * check only the top-left corner against the display bounds, inclusive: on a 1080x1920 display
     * a view at (100, 2000) counts as not visible.
     */
    private fun isAdVisibleToUser(): Boolean {
        val visibleToUser: Boolean
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val info = AccessibilityNodeInfo()
            onInitializeAccessibilityNodeInfo(info)
            visibleToUser =  info.isVisibleToUser
        } else {
            val location =  IntArray(2)
            getLocationOnScreen(location)

            val screenWidth = resources.displayMetrics.widthPixels
            val screenHeight = resources.displayMetrics.heightPixels

            visibleToUser = (0 <= location[0] && location[0] <= screenWidth) && (0 <= location[1] && location[1] <= screenHeight)
        }

        return visibleToUser
    }

    override fun onDraw(canvas: Canvas?) {
        if (canvas != null) {
            // Subtracting the text-bounds centre from the view centre centres the glyph box rather
            // than the baseline. For height 100 and bounds from -30 to 0, exactCenterY is -15, so
            // the baseline lands at 65. width / 2 uses integer division.
            textPaint.getTextBounds(title, 0, title.length, titleRect)
            canvas.drawText(
                title,
                (width / 2) - titleRect.exactCenterX(),
                (height / 2) - titleRect.exactCenterY(),
                textPaint
            )
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        var width = 0
        var height = 0
        var webViewHeight = 0
        var webViewWidth = 0

        measuredHeight.also { height = it }

        measuredWidth.also {
            width = it
            webViewWidth = it
        }

        when (action) {
            "expand" -> {
                measuredWidth.also { width = it; webViewWidth = it }
                measuredHeight.also { height = it; webViewHeight = it }
            }
            "collapse" -> {
                measuredWidth.also { width = it; webViewWidth = it }
                webViewHeight = measuredHeight
                height = (measuredHeight * 35F / 100F).toInt()
            }
            "full_width" -> {
                measuredWidth.also { width = it; webViewWidth = it }
                webViewHeight = ((size.height.toFloat()/size.width.toFloat()) * measuredWidth.toFloat()).toInt()
                height = webViewHeight
            }
            else -> {
                // The width is the size in dp times density, capped at the screen width. At
                // density 3 a 320x50 size gives 960 by 150. At density 4, 1280 is capped to 1080,
                // so the height scales by the ratio instead, 1080 * 50 / 320 = 168.
                val density = resources.displayMetrics.density
                (size.width * density).toInt().also {
                    webViewWidth = it.coerceAtMost(resources.displayMetrics.widthPixels)

                    width = webViewWidth
                    webViewHeight = if (webViewWidth == resources.displayMetrics.widthPixels) {
                        //adaptive banner
                        (webViewWidth * (size.height.toFloat()/size.width.toFloat())).toInt()
                    } else (size.height * density).toInt()

                    height = webViewHeight
                }
            }
        }
        // This overrides the super.onMeasure result without consulting the parent's specs again,
        // so the size can exceed what the parent offered.
        setMeasuredDimension(width, height)

        // Only WebView children are measured again; other children keep the sizes from
        // super.onMeasure.
        children.forEach { child ->
            if (child is WebView) child.measure(
                MeasureSpec.makeMeasureSpec(webViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(webViewHeight, MeasureSpec.EXACTLY)
            )
        }
    }
}
