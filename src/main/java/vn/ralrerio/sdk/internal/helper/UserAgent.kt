/*
 * Assembles a User-Agent header string from the app's package info, the Android release, the
 * default locale and the device model and build id.
 */
package vn.ralrerio.sdk.internal.helper

import android.content.Context
import java.util.Locale
import vn.ralrerio.sdk.internal.PermissionChecker

internal class UserAgent(private val context: Context) {
    /**
     * One shared instance per process, built with the first Context passed to getInstance.
     */
    companion object : SingletonHolder<UserAgent, Context>(::UserAgent)

    fun getUserAgent(): String {
        // Format: <package_name>/<version_name> <sdk_name>/<sdk_version> (Linux; U; Android <android_version>; <language>-<country>; <device_model> Build/<build_id>)

        val packageInfo = PermissionChecker.getPackageInfo(context)
        val packageName = packageInfo.packageName ?: "UNKNOWN"
        val versionName = packageInfo.versionName ?: "UNKNOWN"

        val androidVer = "Android " + android.os.Build.VERSION.RELEASE

        /**
         * Read on each call, so a locale change shows in the next string; an empty country yields
         * e.g. en-.
         */
        val locale = Locale.getDefault()

        // "LANGUAGE-country", eg. en-US, vi-VN
        val language = "${locale.language}-${locale.country}"

        // "<model> Build/<id>"
        val androidModel = "${android.os.Build.MODEL} Build/${android.os.Build.ID}"

        val androidDesc = "(Linux; U; $androidVer; $language; $androidModel)"

        return "$packageName/$versionName AiactivUniversalSDK/0.1.32 $androidDesc"

    }
}
