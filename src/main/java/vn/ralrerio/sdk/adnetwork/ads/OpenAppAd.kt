/*
 * Loads an ad into a lazily built OpenAppAdView and shows the resulting WebView in a full-screen
 * dialog. loadAd polls on the main looper until MBF has ad network inventories, then attaches
 * OpenAppAdListener, which stores the WebView in mWebView and calls setupWebView. When a page
 * finishes, the HTML is checked to report load success or failure, and link clicks are routed
 * through shouldOverrideOnAdClicked. show should follow a successful load, since mWebView is unset
 * until then.
 */
package vn.ralrerio.sdk.adnetwork.ads

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.Keep

import vn.ralrerio.sdk.MBF
import vn.ralrerio.sdk.extension.hideStatusBar
import vn.ralrerio.sdk.extension.showStatusBar

/**
 * Monetization ads
 *
 */
@Keep
class OpenAppAd @JvmOverloads constructor(private val context: Context, private val attributeSet: AttributeSet? = null ) {

    /**
     * Built on first use, which is either the first inventoryId assignment or the point where
     * loading starts.
     */
    private val openAppAdView by lazy {
        OpenAppAdView(context, attributeSet)
    }

    var inventoryId: Int? = null
        set(value) {
            field = value
            // Setting the id also creates the view through the lazy delegate.
            openAppAdView.unitId = value
        }

    var adLoadCallback: OpenAppAdLoadCallback? = null
    var fullScreenContentCallback: FullScreenContentCallback? = null

    /**
     * Set by each show call; clicks and OpenAppAdListener.onMessage dismiss it, and it is null
     * before the first show.
     */
    internal var mDialog : Dialog? = null

    var handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Assigned only by OpenAppAdListener.onAdLoaded; reading it earlier throws.
     */
    internal lateinit var mWebView: WebView

    internal fun setupWebView() {
        mWebView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // Forwards window message events to a JavaScript object named Android; this runs
                // again on every finished page.
                mWebView.loadUrl("javascript:window.addEventListener('message', function(event) { Android.onReceiveMessage(event.data); });")

                mWebView.evaluateJavascript("(function() { return document.documentElement.outerHTML; })();") { html ->
                    if (html.contains("iframe")) {
                        adLoadCallback?.onAdLoaded()
                    } else {
                        adLoadCallback?.onAdFailedToLoad(inventoryId ?: -1, "")
                    }
                }
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // With no load callback this yields true, so the WebView never navigates itself; a
                // true answer opens the URL outside the app, and false only blocks navigation.
                return adLoadCallback?.shouldOverrideOnAdClicked(openAppAdView, Uri.parse(url))?.let {
                    if (it) {
                        val nativeApp = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                        )
                        // A missing handler app is ignored, yet the dialog still closes and the
                        // click is still reported.
                        try { context.startActivity(nativeApp) } catch (_: ActivityNotFoundException) {}

                        mDialog?.dismiss()
                        fullScreenContentCallback?.onAdClicked()
                    }
                    true
                } ?: true
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Same logic as the String overload; a null request also returns true.
                return request?.let { adLoadCallback?.shouldOverrideOnAdClicked(openAppAdView, it.url) }?.let {
                    if (it) {
                        val nativeApp = Intent(Intent.ACTION_VIEW, request.url).setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                        )
                        try { context.startActivity(nativeApp) } catch (_: ActivityNotFoundException) {}

                        mDialog?.dismiss()
                        fullScreenContentCallback?.onAdClicked()
                    }
                    true
                } ?: true
            }

        }
    }

    fun loadAd(adRequest: AdRequest) {
        // Waits until the ad network inventories are available before loading
        class LoadAdTask: Runnable {
            override fun run() {
                if (MBF.getInstance(context).getAdNetworkInventories().isEmpty()) {
                    // Retries every 300 ms with no upper limit until inventories appear.
                    handler.postDelayed(this, 300L)
                } else {
                    // Stops further polling.
                    handler.removeCallbacks(this)
                    // The listener is attached before loadAd, so it also hears a failure that
                    // loadAd reports at once.
                    openAppAdView.listener = OpenAppAdListener(this@OpenAppAd)
                    openAppAdView.loadAd(adRequest)
                }
            }
        }

        // The first check runs on a later main-looper pass, never inside this call.
        handler.postDelayed(LoadAdTask(),0)
    }

    fun show(activity: Activity) {
        // A new dialog replaces any earlier reference on each call.
        mDialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        // Back presses and outside touches cannot close it, so it closes through a click, a web
        // message or an explicit dismiss.
        mDialog!!.setCancelable(false)
        val dialogMaxSize = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        mDialog!!.window?.setLayout(dialogMaxSize.width, dialogMaxSize.height)
        mDialog!!.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        mDialog!!.window?.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)

        mDialog!!.setOnShowListener {
            activity.hideStatusBar()

            fullScreenContentCallback?.onAdShowedFullScreenContent()
            // Impression is reported together with the show event, once per dialog shown.
            fullScreenContentCallback?.onAdImpression()
        }
        mDialog!!.setOnDismissListener {
            activity.showStatusBar()

            fullScreenContentCallback?.onAdDismissedFullScreenContent()
        }
        mDialog!!.setOnCancelListener {
            activity.showStatusBar()

            fullScreenContentCallback?.onAdDismissedFullScreenContent()
        }

        // Failures, such as mWebView not yet assigned, go to onAdFailedToShowFullScreenContent
        // with the stack trace.
        try {
            mDialog!!.setContentView(mWebView, dialogMaxSize)
            mDialog?.show()
        } catch (e: Exception) {
            fullScreenContentCallback?.onAdFailedToShowFullScreenContent(e.stackTraceToString())
        }
    }

    @Keep
    interface OpenAppAdLoadCallback {
        fun onAdLoaded()
        fun onAdFailedToLoad(adUnitID: Int, error: String)

        @Keep
        fun shouldOverrideOnAdClicked(view: BaseAdView, uri: Uri?): Boolean {
            return true
        }
    }

    @Keep
    interface FullScreenContentCallback {
        fun onAdShowedFullScreenContent()
        fun onAdDismissedFullScreenContent()
        fun onAdFailedToShowFullScreenContent(error: String)
        fun onAdImpression()
        fun onAdClicked()
    }

}
