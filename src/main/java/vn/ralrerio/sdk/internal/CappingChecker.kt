/*
 * Holds the most recent Capping passed to checkCapping and reports capped when its isBlacklist
 * equals 1; until one is set, isCapped returns false.
 */
package vn.ralrerio.sdk.internal

import android.content.Context
import vn.ralrerio.sdk.adnetwork.models.container.Capping
import vn.ralrerio.sdk.internal.helper.SingletonHolder

internal class CappingChecker(context: Context) {
    private var capping: Capping? = null
    fun checkCapping(capping: Capping) {
        this.capping = capping
    }

    fun isCapped(): Boolean {
        // Example: isBlacklist 0 or any value other than 1 gives false.
        return if (capping == null) false else capping!!.isBlacklist == 1
    }

    internal class CappingCheckerFactory :
        SingletonHolder<CappingChecker, Context>(::CappingChecker)

    companion object {
        val FACTORY = CappingCheckerFactory()
    }
}
