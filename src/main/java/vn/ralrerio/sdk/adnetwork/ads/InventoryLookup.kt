package vn.ralrerio.sdk.adnetwork.ads

import android.content.Context

import vn.ralrerio.sdk.MBF
import vn.ralrerio.sdk.adnetwork.models.container.Inventory

/**
 * Returns the first inventory whose id equals the view's unitId, or null if there is none.
 */
class InventoryLookup(private val context: Context, private val view: AdView) {
    operator fun invoke(): Inventory? {
        // Retrieve the MBF instance and get the ad network inventories
        val mbf = MBF.getInstance(context)
        val inventories = mbf.getAdNetworkInventories()

        // Find the inventory with a matching ID
        return inventories.find { it.id == view.unitId }
    }
}
