/*
 * Builds the context map attached to analytics payloads. create fills it in one pass from package
 * info, system settings, Build, display metrics, the default locale and the timezone. Each group
 * is nested as its own AnalyticsPayload under a key. attachAdvertisingId can run afterwards to add
 * the ad tracking fields to the device group; any failure there is only reported.
 */
package vn.ralrerio.sdk.analytics

import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.core.content.pm.PackageInfoCompat
import java.util.Locale
import java.util.TimeZone
import vn.ralrerio.sdk.MBF
import vn.ralrerio.sdk.internal.AnalyticsPayload
import vn.ralrerio.sdk.internal.PermissionChecker

/**
 * The context sent with every payload: app, device, os, screen, locale, timezone, library and a
 * copy of the traits.
 */
class AnalyticsContext : AnalyticsPayload {
    constructor() : super()

    constructor(map: Map<String, Any?>) : super(map)

    /**
     * Adds the advertising id to the device entry. The play-services class is reached through
     * reflection, since the library is optional; this blocks, so it is called off the main thread.
     */
    fun attachAdvertisingId(context: Context) {
        try {
            // Without play services this throws ClassNotFoundException, which the catch below
            // turns into a reported error, leaving the context as it was.
            val client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
            val info = client.getMethod("getAdvertisingIdInfo", Context::class.java).invoke(null, context)
                ?: return
            val limited = info.javaClass.getMethod("isLimitAdTrackingEnabled").invoke(info) as Boolean
            // The device entry is replaced by an updated copy, since payloads may be reading it.
            val device = AnalyticsPayload(getValueMap(DEVICE_KEY) ?: emptyMap())
            device.putValue("adTrackingEnabled", !limited)
            // With tracking limited, only adTrackingEnabled = false is written and no id is read.
            if (!limited) {
                device.putValue("advertisingId", info.javaClass.getMethod("getId").invoke(info))
            }
            put(DEVICE_KEY, device)
        } catch (e: Exception) {
            MBF.error(e, "Unable to collect advertising ID.")
        }
    }

    companion object {
        private const val DEVICE_KEY = "device"
        internal const val TRAITS_KEY = "traits"

        /**
         * collectDeviceId selects the device id: Android's ANDROID_ID, or else the anonymous id.
         */
        fun create(context: Context, traits: Traits, collectDeviceId: Boolean): AnalyticsContext {
            val analyticsContext = AnalyticsContext()
            val packageInfo = PermissionChecker.getPackageInfo(context)
            // version is the host app's versionName; build is its long version code as text, so 42
            // becomes "42".
            analyticsContext.putValue(
                "app", AnalyticsPayload()
                    .putValue("name", context.applicationInfo.loadLabel(context.packageManager).toString())
                    .putValue("version", packageInfo.versionName)
                    .putValue("namespace", packageInfo.packageName)
                    .putValue("build", PackageInfoCompat.getLongVersionCode(packageInfo).toString())
            )
            // For example, with collectDeviceId false and traits made by Traits.create, the id is
            // that random UUID; traits without an anonymous id give null.
            val deviceId = if (collectDeviceId) {
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            } else {
                traits.anonymousId()
            }
            analyticsContext.putValue(
                DEVICE_KEY, AnalyticsPayload()
                    .putValue("id", deviceId)
                    .putValue("manufacturer", Build.MANUFACTURER)
                    .putValue("model", Build.MODEL)
                    .putValue("name", Build.DEVICE)
            )
            analyticsContext.putValue(
                "os", AnalyticsPayload()
                    .putValue("name", "Android")
                    .putValue("version", Build.VERSION.RELEASE)
            )
            // Sizes are in pixels and density is the display's scale factor, for example 2.75.
            val metrics = context.resources.displayMetrics
            analyticsContext.putValue(
                "screen", AnalyticsPayload()
                    .putValue("density", metrics.density)
                    .putValue("width", metrics.widthPixels)
                    .putValue("height", metrics.heightPixels)
            )
            val locale = Locale.getDefault()
            // Joined as language-country, such as "vi-VN"; a locale with no country gives "vi-".
            analyticsContext.putValue("locale", "${locale.language}-${locale.country}")
            analyticsContext.putValue("timezone", TimeZone.getDefault().id)
            // Name and version are fixed strings here, not read from the package.
            analyticsContext.putValue(
                "library", AnalyticsPayload()
                    .putValue("name", "RalrerioUniversalSDK")
                    .putValue("version", "0.1.32")
            )
            analyticsContext.putValue(TRAITS_KEY, Traits(traits))
            return analyticsContext
        }
    }
}
