package vn.ralrerio.example

import android.os.Bundle
import android.os.Looper
import android.webkit.WebView
import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import vn.ralrerio.sdk.MBF
import vn.ralrerio.sdk.R
import vn.ralrerio.sdk.adnetwork.ads.AdView
import vn.ralrerio.stubs.StandInAdServer

/**
 * Runs the example host app under Robolectric, as the device would, against the stand-in server, and prints
 * each callback and what the stand-in received.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        // Started before setup so it is already answering when the SDK first calls out.
        val server = StandInAdServer().start()
        val app = RuntimeEnvironment.getApplication()
        try {
            // The host app's manifest carries the write key; App Startup's provider then runs MBFInitializer.
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
                Bundle().apply { putString("vn.ralrerio.sdk.WRITE_KEY", "example-key") }
            // Granted before the startup provider runs, as the host manifest would grant it.
            shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET)
            // The authority must match the one the SDK's startup provider is declared under.
            Robolectric.setupContentProvider(InitializationProvider::class.java, "vn.ralrerio.sdk.androidx-startup")
            // Inventories arrive asynchronously, and the banner cannot load an ad until they are
            // known.
            waitFor { MBF.with(app).getAdNetworkInventories().isNotEmpty() }
            println("Setup done: inventories ${MBF.with(app).getAdNetworkInventories().map { it.id }}")

            val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
            val banner = activity.findViewById<AdView>(R.id.example_banner)
            // The banner adds its WebView as the first child once the ad markup arrives.
            waitFor { banner.childCount > 0 }
            // The banner's page: Robolectric's WebView runs no script, so the page's part is played here.
            val webView = banner.getChildAt(0) as WebView
            val page = shadowOf(webView)
            page.webViewClient.onPageFinished(webView, null)
            // Answers the page's last script call with the HTML that was loaded into it.
            page.lastEvaluatedJavascriptCallback.onReceiveValue(page.lastLoadDataWithBaseURL.data)
            waitFor { server.batches().isNotEmpty() }

            println("The stand-in received:")
            server.received.forEach { println("  ${it.method} ${it.path} ${it.query}") }
            server.batches().forEach { println("  batch: $it") }
        } finally {
            // Stopped in finally, so a failed wait does not leave the server running.
            server.stop()
        }
    }

    /**
     * Polls every 20 ms for up to 15 s, idling the main looper so posted work runs, then throws
     * IllegalStateException "timed out".
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
