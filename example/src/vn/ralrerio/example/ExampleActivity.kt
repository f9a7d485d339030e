/*
 * Shows a host screen from the SDK's layout and sends one track, one identify and one screen call,
 * then asks for a flush. It then wires a printing listener into the layout's AdView and starts a
 * load with a default request.
 */
package vn.ralrerio.example

import android.app.Activity
import android.os.Bundle
import vn.ralrerio.sdk.MBF
import vn.ralrerio.sdk.R
import vn.ralrerio.sdk.adnetwork.ads.AdListener
import vn.ralrerio.sdk.adnetwork.ads.AdRequest
import vn.ralrerio.sdk.adnetwork.ads.AdView
import vn.ralrerio.sdk.internal.Properties

/** A host app's screen: analytics calls and a banner from its layout. */
class ExampleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set first, since the banner is looked up in it below.
        setContentView(R.layout.example_activity)

        MBF.track(this, "app_open", Properties().apply { putValue("source", "example") })
        MBF.identify(this, "example-user")
        MBF.screen(this, "Home")
        MBF.performFlush(this)

        findViewById<AdView>(R.id.example_banner).apply {
            adListener = object : AdListener {
                override fun onAdLoaded(adUnitID: Int) = println("onAdLoaded($adUnitID)")
                override fun onAdClose() = println("onAdClose()")
                override fun onAdFailedToLoad(adUnitID: Int, error: String) = println("onAdFailedToLoad($adUnitID, $error)")
            }
            loadAd(AdRequest.Builder().build())
        }
    }
}
