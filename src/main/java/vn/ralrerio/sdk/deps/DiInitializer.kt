package vn.ralrerio.sdk.deps

import android.content.Context
import androidx.startup.Initializer

/**
 * The App Startup component MBFInitializer depends on; it has no dependencies of its own and
 * builds nothing.
 */
class DiInitializer : Initializer<Unit> {
    /**
     * Does nothing, since it exists only to be listed as a dependency.
     */
    override fun create(context: Context) {
    }

    /**
     * With no dependencies, App Startup can run it before MBFInitializer.
     */
    override fun dependencies(): MutableList<Class<out Initializer<*>>> {
        return mutableListOf()
    }
}
