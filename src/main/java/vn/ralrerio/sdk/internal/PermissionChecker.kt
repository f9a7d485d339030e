package vn.ralrerio.sdk.internal

import android.Manifest
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import java.io.File
import java.io.IOException

internal object PermissionChecker {

    fun hasInternetPermission(context: Context): Boolean =
        context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED

    /**
     * Creates [dir] and its parents when missing; throws IOException when it is not a directory
     * afterwards.
     */
    @Throws(IOException::class)
    fun ensureDirectory(dir: File?) {
        // isDirectory is checked again after mkdirs, because mkdirs returns false when someone
        // else created the directory first.
        if (dir == null || !(dir.isDirectory || dir.mkdirs() || dir.isDirectory)) {
            throw IOException("Could not create directory at $dir")
        }
    }

    /**
     * The host app's own package info.
     */
    fun getPackageInfo(context: Context): PackageInfo =
        context.packageManager.getPackageInfo(context.packageName, 0)
}
