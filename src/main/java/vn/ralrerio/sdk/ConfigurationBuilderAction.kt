/*
 * Fills a Configuration.Builder for production, giving it both write keys and a network config
 * whose hosts come from string resources.
 */
package vn.ralrerio.sdk

import android.content.Context
import vn.ralrerio.sdk.internal.Configuration

class ConfigurationBuilderAction(
    private val context: Context,
    private val writeKey: String,
    private val writeKeyForAdNetwork: String
) : Function1<Configuration.Builder, Unit> {
    override fun invoke(builder: Configuration.Builder) {
        // The environment is always PRODUCTION; no other value is chosen here.
        builder.environment = Configuration.Environment.PRODUCTION
        builder.writeKey = writeKey
        builder.writeKeyForAdNetwork = writeKeyForAdNetwork
        // The version resource is read, but the analytics version is fixed to "v1".
        context.getString(R.string.config_analytics_version)
        // The arguments go in this order: ad-network host, analytics host, then the version
        // string.
        builder.networkConfig = Configuration.NetworkConfig(
            context.getString(R.string.config_ad_network_host),
            context.getString(R.string.config_analytics_host),
            "v1"
        )
    }
}
