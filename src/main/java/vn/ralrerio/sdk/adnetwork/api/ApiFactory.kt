/*
 * Builds a new AdNetworkApi for each Context it is invoked with.
 */
package vn.ralrerio.sdk.adnetwork.api

import android.content.Context

internal class ApiFactory : (Context) -> AdNetworkApi {
    override fun invoke(context: Context): AdNetworkApi = AdNetworkApi(context)
}
