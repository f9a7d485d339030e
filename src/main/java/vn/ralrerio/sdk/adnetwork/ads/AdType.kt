package vn.ralrerio.sdk.adnetwork.ads

import androidx.annotation.Keep

/**
 * The kind of ad requested. format is the value an inventory's "format" must equal to serve it.
 */
@Keep
enum class AdType(val format: String) {
    /**
     * An inventory matches only on these exact lowercase strings.
     */
    BANNER("banner"),
    VIDEO("video"),
    NATIVE("native")
}
