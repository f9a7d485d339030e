package vn.ralrerio.sdk.extension

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

/**
 * True on a TV: the UI mode is television, or the device has the leanback feature.
 */
internal fun Context.isTelevision(): Boolean {
    // The service may be missing, so a null manager leaves only the leanback feature check.
    val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager?
    return uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
        packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
}
