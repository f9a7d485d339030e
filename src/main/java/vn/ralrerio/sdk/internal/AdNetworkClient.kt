package vn.ralrerio.sdk.internal

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vn.ralrerio.sdk.AiactivSetupResult
import vn.ralrerio.sdk.adnetwork.api.ContainerApi
import vn.ralrerio.sdk.adnetwork.models.container.Container
import vn.ralrerio.sdk.analytics.AnalyticsContext

/**
 * Fetches the ad network container of a write key and starts what works from it: the capping
 * check and the ad event dispatcher.
 */
internal class AdNetworkClient(
    private val context: Context,
    private val writeKey: String,
    private val configs: Configuration
) {
    /**
     * Only a successful fetch sets this, so a later failed fetch keeps the earlier container.
     */
    var container: Container? = null
        private set

    /**
     * Runs on the IO dispatcher; a failed fetch leaves container null and gives the error's
     * message.
     */
    suspend fun fetchContainer(analyticsContext: AnalyticsContext): AiactivSetupResult<Container> =
        withContext(Dispatchers.IO) {
            // The container is fetched with the ad network key, but configurationID below gets the
            // analytics key.
            val response = ContainerApi.getInstance(context)
                .fetchContainer(writeKey, configs.networkConfig.adNetworkHost)
            val fetched = response.data
            if (response.isSuccess && fetched != null) {
                // AdNetworkApi reads configurationID as the Traits key of the anonymous id, which
                // MBF.initAnalytics caches under the analytics write key.
                fetched.configurationID = configs.writeKey
                container = fetched
                // Capping and the dispatcher start only after a successful fetch, and start again
                // on each successful call.
                CappingChecker.FACTORY.getInstance(context).checkCapping(fetched.capping)
                BatchDispatcher.FACTORY.getInstance(context).start(writeKey, configs.batchEndpoint, analyticsContext)
                AiactivSetupResult.Success(fetched)
            } else {
                AiactivSetupResult.Error(response.error.message)
            }
        }
}
