/*
 * Wraps an InterstitialPopupAdView so it can load an ad and later show the ad's WebView in a
 * full-screen Dialog. loadAd starts the load and installs a listener. When the popup reports
 * success, its WebView is stored, given a client that injects a message bridge and routes link
 * taps, and adLoadCallback is told. show must come after that success, because it reads the stored
 * WebView. Dialog show, dismiss and cancel toggle the activity's status bar and report to
 * fullScreenContentCallback, and either a JS message or an accepted click dismisses the dialog.
 */
package vn.ralrerio.sdk.adnetwork.ads

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.Keep
import vn.ralrerio.sdk.extension.hideStatusBar
import vn.ralrerio.sdk.extension.showStatusBar

@Keep
class InterstitialAd @JvmOverloads constructor(
    private var context: Context,
    private var attributeSet: AttributeSet? = null
) {
    /**
     * Set only by the popup's onAdLoaded; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mWebView: WebView
    /**
     * Null until the first show, so dismiss calls before that do nothing; each show replaces it
     * with a new dialog.
     */
    private var mDialog: Dialog? = null

    /**
     * Forwards the id to the popup's unitId, which creates the popup on first use and runs
     * BaseAdView's applyDefaults.
     */
    var inventoryId: Int? = null
        set(value) {
            field = value
            interstitialPopup.unitId = value
        }

    /**
     * Created once, with the constructor's context and attributes, and reused for every load; this
     * instance is passed to shouldOverrideOnAdClicked.
     */
    private val interstitialPopup: InterstitialPopupAdView by lazy {
        InterstitialPopupAdView(context, attributeSet)
    }

    private fun setupWebView() {
        mWebView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // After each page finishes, a script is injected that passes the data of every
                // window message event to Android.onReceiveMessage.
                mWebView.loadUrl("javascript:window.addEventListener('message', function(event) { Android.onReceiveMessage(event.data); });")
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // A link is opened outside the app only when a callback is set and approves it.
                // Returning true in every case keeps the WebView from navigating itself, so with
                // no callback a tap does nothing.
                if (request != null && adLoadCallback != null && adLoadCallback?.shouldOverrideOnAdClicked(interstitialPopup,request.url) == true) {
                    // NEW_TASK is needed because the context need not be an Activity. A missing
                    // handler app is ignored, but the dialog is still dismissed and the click is
                    // still reported.
                    Intent(Intent.ACTION_VIEW,request.url).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }.also { try { context.startActivity(it) } catch (_: ActivityNotFoundException) {} }
                    mDialog?.dismiss()
                    fullScreenContentCallback?.onAdClicked()
                }
                return true
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                super.onReceivedSslError(view, handler, error)
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (adLoadCallback != null && adLoadCallback?.shouldOverrideOnAdClicked(interstitialPopup,Uri.parse(url)) == true) {
                    Intent(Intent.ACTION_VIEW,Uri.parse(url)).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }.also { try { context.startActivity(it) } catch (_: ActivityNotFoundException) {} }
                    mDialog?.dismiss()
                    fullScreenContentCallback?.onAdClicked()
                }
                return true
            }
        }
    }

    var adLoadCallback: AdManagerInterstitialAdLoadCallback? = null

    var fullScreenContentCallback: FullScreenContentCallback? = null

    @Keep
    interface AdManagerInterstitialAdLoadCallback {
        fun onAdLoaded()
        fun onAdFailedToLoad(adUnitID: Int, error: String)

        @Keep
        fun shouldOverrideOnAdClicked(view: BaseAdView, uri: Uri?): Boolean {
            return true
        }
    }

    @Keep
    interface FullScreenContentCallback {
        fun onAdDismissedFullScreenContent()
        fun onAdFailedToShowFullScreenContent(error: String)
        fun onAdShowedFullScreenContent()
        fun onAdImpression()
        fun onAdClicked()
    }

    fun loadAd(adRequest: AdRequest) {
        interstitialPopup.loadAd(adRequest)

        // Each call replaces the listener on the shared popup, so only the latest caller's
        // callbacks receive results.
        interstitialPopup.listener = (object : InterstitialPopupAdView.InterstitialPopupAdListener {
            override fun onAdLoaded(adView: WebView) {
                // Each successful load replaces the stored WebView and installs a fresh client on
                // it.
                mWebView = adView
                setupWebView()
                adLoadCallback?.onAdLoaded()
            }

            override fun onAdFailedToLoad(adUnit: Int, errorMsg: String) {
                adLoadCallback?.onAdFailedToLoad(adUnit,errorMsg)
            }

            // Any message, whatever its content, closes the dialog, and errors from dismiss are
            // swallowed.
            override fun onJsMessage(message: String) {
                try {
                    mDialog?.dismiss()
                }catch (_: Exception) {}
            }
        })
    }

    fun show(activity: Activity) {
        // Each call builds a new dialog. Because it is not cancelable, back presses and outside
        // taps don't close it, so it closes through JS messages or accepted clicks.
        mDialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        mDialog?.setCancelable(false)
        val params: ViewGroup.LayoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        mDialog?.window?.setLayout(params.width, params.height)
        mDialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        mDialog?.window?.setFlags(
            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
        )

        // The shown and impression events are reported together when the dialog appears.
        mDialog?.setOnShowListener {
            activity.hideStatusBar()
            fullScreenContentCallback?.onAdShowedFullScreenContent()
            fullScreenContentCallback?.onAdImpression()
        }

        // Dismiss and cancel both restore the status bar and report dismissal; since the dialog is
        // not cancelable, dismiss is the usual path.
        mDialog?.setOnDismissListener {
            activity.showStatusBar()
            fullScreenContentCallback?.onAdDismissedFullScreenContent()
        }

        mDialog?.setOnCancelListener {
            activity.showStatusBar()
            fullScreenContentCallback?.onAdDismissedFullScreenContent()
        }

        // Applied after setLayout, these attributes stretch the window to full screen and pin it
        // to the top.
        mDialog?.window?.let { window ->
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(window.attributes)
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
            layoutParams.gravity = Gravity.TOP
            window.attributes = layoutParams
        }

        // The WebView is attached here directly; it is read before the try, so a show before any
        // load still throws. Showing it again while it still has a parent from an earlier dialog
        // throws, and that error lands in the catch below.
        val webView = mWebView
        try {
            mDialog?.setContentView(webView, params)
            mDialog?.show()
        } catch (e: Exception) {
            // The failure is reported as the full stack trace text.
            fullScreenContentCallback?.onAdFailedToShowFullScreenContent(e.stackTraceToString())
        }
    }
}
