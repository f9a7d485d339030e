package vn.ralrerio.sdk.adnetwork.ads

import android.webkit.JavascriptInterface

/** JavaScript interface whose close() runs the onClose callback. */
class CloseBridge(@JvmField val onClose: () -> Unit) {
    /**
     * Without this annotation, page JavaScript cannot call close().
     */
    @JavascriptInterface
    fun close() = onClose()
}
