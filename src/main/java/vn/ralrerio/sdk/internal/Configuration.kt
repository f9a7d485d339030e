package vn.ralrerio.sdk.internal

/**
 * Settings for MBF.setup: the write keys and the hosts of the ad network and analytics services.
 */
class Configuration private constructor(
    val environment: Environment,
    val writeKey: String,
    val writeKeyForAdNetwork: String?,
    val networkConfig: NetworkConfig
) {
    /**
     * Where analytics batches are uploaded: "<analyticsHost>/<analyticsVersion>/batch".
     */
    val batchEndpoint: String
        get() = "${networkConfig.analyticsHost}/${networkConfig.analyticsVersion}/batch"

    enum class Environment {
        PRODUCTION, DEVELOPMENT
    }

    data class NetworkConfig(
        val adNetworkHost: String,
        val analyticsHost: String,
        val analyticsVersion: String
    )

    /**
     * networkConfig has no default and must be set; an unset writeKey stays empty, which
     * MBF.setup refuses.
     */
    class Builder {
        var environment: Environment = Environment.PRODUCTION
        var writeKey: String = ""
        var writeKeyForAdNetwork: String? = null
        /**
         * build throws UninitializedPropertyAccessException if this is never set.
         */
        lateinit var networkConfig: NetworkConfig

        fun build(): Configuration {
            return Configuration(environment, writeKey, writeKeyForAdNetwork, networkConfig)
        }
    }

    companion object {
        fun newInstance(builderAction: (Builder) -> Unit): Configuration {
            // builderAction runs before build, so it must set networkConfig, and an unset writeKey
            // stays "".
            return Builder().also(builderAction).build()
        }
    }
}
