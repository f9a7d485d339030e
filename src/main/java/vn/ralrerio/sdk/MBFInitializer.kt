/*
 * Reads a write key from the app's manifest meta-data at app startup, builds a Configuration from
 * it and starts SDK setup on an IO coroutine. The DI initializer runs first. create returns
 * MBF.getInstance at once, without waiting for the background setup, whose outcome is only logged.
 */
package vn.ralrerio.sdk

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.startup.Initializer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import vn.ralrerio.sdk.deps.DiInitializer
import vn.ralrerio.sdk.internal.Configuration

/**
 * Initializer which sets up the SDK automatically on app start.
 * Configuration is read from the project's AndroidManifest:
 * - Write Key: set with the meta-data "vn.ralrerio.sdk.WRITE_KEY"
 */
class MBFInitializer: Initializer<MBF> {
    /**
     * Declaring DiInitializer makes App Startup run it before create.
     */
    override fun dependencies(): MutableList<Class<out Initializer<*>>> {
        return mutableListOf(DiInitializer::class.java)
    }

    override fun create(context: Context): MBF {
        // Any failure inside this block is rethrown out of create, including a failed package
        // lookup or a missing key.
        val (writeKey,writeKeyForAdNetwork) = runCatching {
            // API 33 and above need the ApplicationInfoFlags overload; older versions take the int
            // flag.
            val applicationInfo =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.ApplicationInfoFlags.of(
                    PackageManager.GET_META_DATA.toLong()
                )
            )
        } else {
            context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
        }
            val value = applicationInfo.metaData?.getString("vn.ralrerio.sdk.WRITE_KEY")
            // A null meta-data bundle, an absent key and an empty string all fail here.
            if (value.isNullOrEmpty()) {
                throw IllegalArgumentException(
                    """
    ******************************************************************************
    * The Ralrerio SDK was initialized incorrectly. Clients should follow the     *
    * instructions here:                                                         *
    * to add a valid Write Key inside the AndroidManifest.                       *
    ******************************************************************************"""
                )
            }
            // The same manifest value serves as both the analytics and the ad-network write key.
            Pair(value,value)
        }.getOrElse { t ->
            throw t
        }

        val cf = Configuration.newInstance(ConfigurationBuilderAction(context,writeKey,writeKeyForAdNetwork))


        // Setup runs off the calling thread, and create does not wait for it.
        CoroutineScope(Dispatchers.IO).launch {
            val resultSetup = MBF.setup(context,cf)
            if (resultSetup is AiactivSetupResult.Error) {
                MBF.error( IllegalStateException(), resultSetup.error)
            } else {
                MBF.info( "Setup Aiactiv Universal SDK has done")
            }
            // Cancels this one-off scope once the setup result has been logged.
            this.cancel("Close GlobalScope")
        }

        return MBF.getInstance(context)
    }

}
