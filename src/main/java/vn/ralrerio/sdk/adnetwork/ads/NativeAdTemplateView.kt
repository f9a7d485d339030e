/*
 * Shows a native ad in one of three inflated layouts and handles clicks on it. The template
 * attribute picks the layout in init, which then caches the child views. Internal callers pass an
 * ad to setNativeAd, which after a delay fills text and images through bindingView, installs or
 * clears the click handler on the loading container, and stops its loading indicator. A click
 * sends a tracker through the shared AdController, then offers the resolved URI to an optional
 * listener before falling back to an ACTION_VIEW intent.
 */
package vn.ralrerio.sdk.adnetwork.ads

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Resources
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.Keep
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import vn.ralrerio.sdk.MBF
import vn.ralrerio.sdk.R
import vn.ralrerio.sdk.adnetwork.common.LoadingFrameLayout
import vn.ralrerio.sdk.adnetwork.models.bid.Link

@Keep
class NativeAdTemplateView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attributeSet, defStyleAttr) {

        @Keep
        enum class TemplateView {
            DEFAULT, MEDIUM, ARTICLE
        }

        private val adViewController: AdController = AdController.getInstance(context)
        private lateinit var template: TemplateView

        private lateinit var error: TextView
        private lateinit var container: ViewGroup
        private lateinit var title: TextView
        private lateinit var description: TextView
        /**
         * Returning true consumes the click; false, or no listener at all, makes the view open the
         * URI with an ACTION_VIEW intent.
         */
        private var onClickListener: ((ad: NativeAdTemplateView, uri: Uri) -> Boolean)? = null
        private lateinit var sponsor: TextView

        /**
         * These three are nullable because findViewById returns null when the inflated template
         * has no view with that id; every use below goes through a safe call.
         */
        private var mainImage: ImageView? = null
        private var icon: ImageView? = null
        private var cta: TextView? = null
        private lateinit var mainLayout: LoadingFrameLayout;
        init {
            context.obtainStyledAttributes(
                attributeSet,
                R.styleable.NativeAdTemplateView,
                0,
                0
            ).apply {
                // With no template attribute, getInteger returns the default 0, giving DEFAULT;
                // recycle releases the TypedArray after this single read.
                template = TemplateView.values()[getInteger(R.styleable.NativeAdTemplateView_template, 0)]
                recycle()
            }
            val layoutId = when(template) {
                TemplateView.MEDIUM -> R.layout.ant_medium_template_view
                TemplateView.ARTICLE -> R.layout.ant_article_template_view
                else -> R.layout.ant_default_template_view
            }
            // inflate attaches the chosen layout under this FrameLayout, so the findViewById calls
            // below search its views.
            inflate(context, layoutId, this)
            mainLayout = findViewById(R.id.ant_layout_container)
            container = findViewById(R.id.ant_container)
            title = findViewById(R.id.ant_title)
            description = findViewById(R.id.ant_description)
            error = findViewById(R.id.ant_error)
            icon = findViewById(R.id.ant_icon)
            cta = findViewById(R.id.ant_cta)
            sponsor = findViewById(R.id.ant_sponsor)
            mainImage = findViewById(R.id.ant_main_image)
        }

        /**
         * A null ad hides the content, shows the error view and returns before any other view is
         * touched. The visibility swap and startLoading run only when the container was not
         * visible, that is, for the first ad or after an error.
         */
        private fun bindingView(nativeAd: NativeAd?) {
            nativeAd ?: run {
                container.visibility = View.GONE
                error.visibility = View.VISIBLE
                return
            }

            if (container.visibility != View.VISIBLE) {
                container.visibility = View.VISIBLE
                error.visibility = View.GONE
                startLoading()
            }

            val adBackground = ContextCompat.getColor(context, android.R.color.transparent)

            title.setBackgroundColor(adBackground)
            title.text = nativeAd.title ?: ""

            description.setBackgroundColor(adBackground)
            description.text = nativeAd.description

            sponsor.setBackgroundColor(adBackground)
            nativeAd.sponsored?.let {
                sponsor.text = it
                // Shown again after an earlier ad without a sponsor hid it.
                sponsor.visibility = View.VISIBLE
            } ?: run {
                sponsor.visibility = View.GONE
            }

            // The CTA tint and text are set again on every bind, so an earlier ad's values never
            // carry over.
            cta?.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.cta_button))
            cta?.text = nativeAd.ctaDescription ?: ""

            nativeAd.iconUrl?.let {
                icon?.let { imageView: ImageView ->
                    Glide.with(context)
                        .load(it)
                        .into(imageView)
                }
                icon?.setBackgroundColor(adBackground)
            }

            nativeAd.mainImageUrl?.let { url: String ->
                // adjust mainImage width and height for medium template
                if (template == TemplateView.MEDIUM) {
                    // Worked example on a 1080 px wide view at density 3: 16 dp is 48 px, so
                    // imageWidth is 1032; with no metadata the ratio is 0.5625 and the height is
                    // 580 after truncation.
                    val horizontalPaddingInPx=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,16F,Resources.getSystem().displayMetrics);
                    val imageWidth = (width - horizontalPaddingInPx).toInt();
                    val defaultRatio = 9F/16F;
                    var ratio: Float;
                    nativeAd.mainImageMetadata?.let {
                        // The metadata's height over width keeps the image's own aspect ratio at
                        // the new width.
                        ratio = it.height / it.width.toFloat();
                    } ?: run {
                        ratio = defaultRatio;
                    }
                    val calculatedHeight = (imageWidth.toFloat() * ratio).toInt();
                    mainImage?.layoutParams = LinearLayout.LayoutParams(imageWidth, calculatedHeight)
                }
                mainImage?.let {
                    Glide.with(context)
                        .load(url)
                        .into(it)
                }
                mainImage?.setBackgroundColor(adBackground)
            }



        }

        private fun setupAdClicked(link: Link, requestId: String?) {
            mainLayout.setOnClickListener {
                // only the first click tracker is reported
                link.clickTrackers?.firstOrNull()?.let {
                    adViewController.sendTracker(it, requestId, AdTrackerType.CLICKED)
                }

                try {
                    var url: String? = null
                    // link.url is preferred; fallbackURL is used only when link.url is not a valid
                    // URL and the fallback is.
                    if (URLUtil.isValidUrl(link.url)) {
                        url = link.url
                    } else if (link.fallbackURL != null && URLUtil.isValidUrl(link.fallbackURL)) {
                        url = link.fallbackURL
                    }

                    val parsedUri = Uri.parse(url)

                    val listenerResult = onClickListener?.invoke(this, parsedUri) ?: false
                    if (!listenerResult) {
                        Intent(Intent.ACTION_VIEW, parsedUri).apply {
                            context.startActivity(this)
                        }
                    }
                } catch (e: Exception) {
                    // Any exception in this block is logged instead of escaping the click handler,
                    // for example when startActivity finds no activity for the intent.
                    MBF.error(e, "NativeAdTemplateView: Couldn't parse Ad clickTracker link")
                }
            }
        }

        private fun stopLoading() {
            // All three flags are reset before invalidate, so the next draw has no indicator and
            // no paused state.
            mainLayout.isLoadingPaused = false
            mainLayout.loadingAnimation.stop()
            mainLayout.isLoadingShown = false
            mainLayout.invalidate()
        }

        private fun startLoading() {
            mainLayout.isLoadingShown = true
            // When the view is detached, only the flag is set and the animation is not started.
            if (mainLayout.isAttachedToWindow) {
                mainLayout.loadingAnimation.start()
            }
            mainLayout.invalidate()
        }


        internal fun setNativeAd(nativeAd: NativeAd?) {
            // The work is posted to the main looper with a 2000 ms delay, so binding always runs
            // on the UI thread, even when this is called from elsewhere. Each call posts its own
            // runnable and none is cancelled, so several calls each bind in turn.
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({
                bindingView(nativeAd);

                // manage ad clicked
                val requestId = nativeAd?.requestId
                val link = nativeAd?.link
                // A click handler is installed only when the ad has a link; otherwise an earlier
                // ad's listener on mainLayout is removed.
                nativeAd?.let {
                    link?.let {
                        setupAdClicked(link, requestId)
                    }
                } ?: mainLayout.setOnClickListener(null)

                // stop loading
                stopLoading()
            }, 2000);
        }

        /**
         * The listener is read only when a click happens, so setting it after an ad is bound still
         * applies to that ad.
         */
        fun setOnAdClickListener(listener: ((ad: NativeAdTemplateView, uri: Uri) -> Boolean)?) {
            this.onClickListener = listener
        }

}
