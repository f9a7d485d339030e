package vn.ralrerio.sdk.adnetwork.ads

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import androidx.annotation.RequiresApi
import org.json.JSONException
import org.json.JSONObject
import vn.ralrerio.sdk.MBF

class VideoWebView(context: Context): WebView(context) {

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureSettings() {
        settings.apply {
            setSupportZoom(false)
            cacheMode = WebSettings.LOAD_NO_CACHE
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            builtInZoomControls = false
            loadsImagesAutomatically = true
            useWideViewPort = false
            // Lets playAd, which is called from native code with no user touch, start media
            // playback.
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = false
        }
        CookieManager.getInstance()?.apply {
            acceptThirdPartyCookies(this@VideoWebView)
        }
        isHorizontalFadingEdgeEnabled = false
        isHorizontalScrollBarEnabled = false
        isVerticalFadingEdgeEnabled = false
        isVerticalScrollBarEnabled = false
        setBackgroundColor(Color.DKGRAY)
        scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
    }

    private fun setupClients() {
        webViewClient = VideoWebViewClient()
        webChromeClient = VideoWebChromeClient()
        // Makes the player fill a FrameLayout parent.
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
    }

    private fun injectVastTag() {
        // NO_WRAP Base64 output uses only letters, digits, '+', '/' and '=', with no quotes or
        // line breaks, so it cannot end the single-quoted JavaScript literal below early.
        val encodedVastTag = String(Base64.encode(vastTagContent.toByteArray(), Base64.NO_WRAP))
        val function = String.format("javascript:window.createVastPlayer('%s')", encodedVastTag)
        try {
            evaluateJavascript(function, null);
        } catch (throwable: Exception) {
            MBF.error(throwable, "injectJavaScript error")
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    constructor(context: Context, vastTagContent: String) : this(context) {
        // Must be set before loadUrl, because onPageFinished reads this lateinit field, and
        // reading it before assignment would throw.
        this.vastTagContent = vastTagContent
        configureSettings()
        setupClients()
        loadUrl("file:///android_asset/aiactiv_vast_player.html")
    }

    private class VideoWebViewClient : WebViewClient() {
        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            url?.let {
                if (it.startsWith("javascript")) {
                    return false
                }
                if (it.startsWith("video://")) {
                    dispatchNativeCallback(view as VideoWebView, it)
                    return true
                }
            }
            (view as VideoWebView?)?.let {
                url?.let { link ->
                    try {
                        it.context.startActivity(Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(link)
                        ).addCategory(Intent.CATEGORY_BROWSABLE))
                    } catch (_: ActivityNotFoundException) {}
                }
                return true
            }
            // Reached only when view is null, and the navigation is still blocked.
            return true
        }

        /**
         * API 23 and later report errors here, and this version only logs them.
         */
        @Suppress("DEPRECATION")
        @RequiresApi(Build.VERSION_CODES.M)
        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            error?.let {
                MBF.debug("error - code: ${error.errorCode} - description: ${error.description} - failingUrl: ${request?.url}")
            }
        }

        @Deprecated("Deprecated in Java", ReplaceWith("super.onReceivedError(view, errorCode, description, failingUrl)", "android.webkit.WebViewClient")
        )
        override fun onReceivedError(
            view: WebView?,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            // Older platform versions call this overload instead, with the same logging.
            MBF.debug("error - code: $errorCode - description: $description - failingUrl: $failingUrl")
        }

        /**
         * Runs after each finished page load, so every load of the player page receives the tag
         * again.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            (view as VideoWebView?)?.injectVastTag()
        }
    }

    // The player page needs no custom chrome handling, only a client to receive it.
    private class VideoWebChromeClient : WebChromeClient()

    private lateinit var vastTagContent: String
    /**
     * Always true, so an AdLoaded event always leads to playAd.
     */
    private val autoPlay: Boolean = true

    companion object {
        fun dispatchNativeCallback(videoWebView: VideoWebView, url: String) {
            // video://eyJldmVudCI6IkFkTG9hZGVkIn0=
            val autoPlay = videoWebView.autoPlay
            try {
                // Removes the scheme, Base64-decodes the rest and parses it as JSON. A payload
                // whose decoded JSON lacks an "event" string throws a JSONException, which is
                // logged below.
                val encodedString = url.replaceFirst("video://", "")
                val decodedString = String(Base64.decode(encodedString, Base64.NO_WRAP))
                val jsonObject = JSONObject(decodedString)
                val event = jsonObject.getString("event")

                // Only a non-empty "AdLoaded" event reaches the playAd call. An empty event or any
                // other event returns without doing anything.
                if (event.isNotEmpty()) {
                    when (event) {
                        "AdLoaded" -> {
                            if (!autoPlay) return
                        }

                        else -> return
                    }
                } else {
                    return
                }
                try {
                    val playScript = "javascript:window.playAd()"
                    videoWebView.evaluateJavascript(playScript, null)
                } catch (error: Exception) {
                    MBF.error(error, "injectJavaScript error")
                }
            } catch (throwable: JSONException) {
                MBF.error(throwable, "dispatchNativeCallback error")
            }
        }
    }
}
