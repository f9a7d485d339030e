/*
 * Hides or shows the status bar by setting or clearing the window's full-screen flag.
 */
package vn.ralrerio.sdk.extension

import android.app.Activity
import android.view.WindowManager

@Suppress("DEPRECATION")
internal fun Activity.hideStatusBar() {
    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
}

@Suppress("DEPRECATION")
internal fun Activity.showStatusBar() {
    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
}
