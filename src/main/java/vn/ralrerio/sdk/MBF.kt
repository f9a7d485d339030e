/*
 * Provides the SDK's entry point through a shared MBF instance held by the companion's
 * SingletonHolder, whose static helpers forward to that instance. setup stores the configuration,
 * builds the analytics client, adds the device's public IP to the analytics context, then creates
 * the ad-network client and returns the container's inventories. track, identify and screen calls
 * made before analytics exists are queued and replayed ahead of the first such call that arrives
 * afterwards. Ad inventories and the container are read back later from the ad-network client kept
 * by setup.
 */
package vn.ralrerio.sdk

import android.app.Application
import android.content.Context
import androidx.annotation.Keep
import java.io.StringReader
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import vn.ralrerio.sdk.adnetwork.api.ContainerApi
import vn.ralrerio.sdk.adnetwork.models.container.Container
import vn.ralrerio.sdk.adnetwork.models.container.Inventory
import vn.ralrerio.sdk.analytics.AnalyticsContext
import vn.ralrerio.sdk.analytics.FlushableIntegration
import vn.ralrerio.sdk.analytics.Options
import vn.ralrerio.sdk.analytics.Traits
import vn.ralrerio.sdk.analytics.integrations.PayloadHandler
import vn.ralrerio.sdk.internal.AdNetworkClient
import vn.ralrerio.sdk.internal.AnalyticsClient
import vn.ralrerio.sdk.internal.AnalyticsPayload
import vn.ralrerio.sdk.internal.Configuration
import vn.ralrerio.sdk.internal.Properties
import vn.ralrerio.sdk.internal.PermissionChecker
import vn.ralrerio.sdk.internal.helper.Logger
import vn.ralrerio.sdk.internal.helper.SingletonHolder

@Keep
class MBF constructor(private val context: Context) {

    @Keep
    companion object : SingletonHolder<MBF, Context>(::MBF) {

        private val logger = Logger()

        fun track(context: Context, event: String, properties: Properties? = null, options: Options? = null) {
            with(context).track(event, properties, options)
        }

        fun identify(context: Context, userId: String, traits: Traits? = null, options: Options? = null) {
            with(context).identify(userId, traits, options)
        }

        fun screen(context: Context, name: String, properties: Properties? = null) {
            with(context).screen(name, properties)
        }

        /**
         * Runs as a suspend function because both the IP lookup and the container fetch are
         * awaited before it returns; the result carries only the inventories, or the fetch error
         * unchanged.
         */
        suspend fun setup(context: Context, configuration: Configuration): AiactivSetupResult<List<Inventory>> {
            val mbf = getInstance(context)
            mbf.configs = configuration

            val writeKey = configuration.writeKey
            // An empty writeKey throws IllegalStateException here, after configs is already stored
            // but before any client is built.
            check(!writeKey.isEmpty()) { "Couldn't start RalrerioUniversalSDK without writeKey." }

            // Analytics must be assigned before initAdNetwork, which reads
            // analytics.analyticsContext and would throw on the lateinit field otherwise, and before
            // the IP lookup, so the IP lands in the context that this setup's analytics uses.
            mbf.initAnalytics(writeKey, configuration)

            if (mbf.isAnalyticsInitialized()) {
                // Attach the device's public IP to the analytics context
                val ipServiceUrl = context.getString(R.string.config_ip_service_url)
                // The IP service URL comes from a string resource, and a failed request or null
                // body simply leaves the context without an "ip" entry.
                val ipRes = ContainerApi.getInstance(mbf.analytics.context).getData(ipServiceUrl)
                val ipString = ipRes.data
                if (ipRes.isSuccess && ipString != null) {
                    val reader = StringReader(ipString)
                    // Only the first line of the response is parsed; a first line that is not a
                    // JSON object makes JSONObject throw JSONException out of setup.
                    val lines = reader.readLines()
                    if (lines.isNotEmpty()) {
                        val ipValue = lines.first()
                        val json = JSONObject(ipValue)
                        if (json.has("ip")) {
                            val value = json.get("ip")
                            mbf.analytics.analyticsContext.putValue("ip", value)
                        }
                    }
                }
            }

            // Falls back to the analytics writeKey when no separate ad-network key is configured.
            val adNetworkWriteKey = configuration.writeKeyForAdNetwork ?: writeKey
            return mbf.initAdNetwork(adNetworkWriteKey)
        }

        fun with(context: Context): MBF {
            return MBF.getInstance(context)
        }

        fun performFlush(context: Context) {
            MBF.with(context).performFlush()
        }

        internal fun debug(format: String, vararg args: Any) {
            logger.debug(format, args)
        }

        internal fun info(format: String, vararg args: Any) {
            logger.info(format, args)
        }

        internal fun verbose(format: String, vararg args: Any) {
            logger.verbose(format, args)
        }

        internal fun error(error: Throwable, format: String, vararg args: Any) {
            logger.error(error, format, args)
        }
    }

    /**
     * Assigned only by setup, and read by initAdNetwork when it builds the AdNetworkClient.
     */
    internal lateinit var configs: Configuration

    /**
     * Each queue holds calls made before setup; they are created on first access and are
     * concurrent so calls from several threads can enqueue while setup runs elsewhere.
     */
    private val unTrackedAnalytics: Queue<PendingAnalytics<Properties>> by lazy { ConcurrentLinkedQueue<PendingAnalytics<Properties>>() }
    private val unIdentifyAnalytics: Queue<PendingAnalytics<Traits>> by lazy { ConcurrentLinkedQueue<PendingAnalytics<Traits>>() }
    private val unScreenAnalytics: Queue<PendingAnalytics<Properties>> by lazy { ConcurrentLinkedQueue<PendingAnalytics<Properties>>() }

    private lateinit var analytics: AnalyticsClient
    /**
     * Stays null until initAdNetwork runs, so the getters below report no container or inventories
     * before setup.
     */
    private var adNetwork: AdNetworkClient? = null

    init {
        // Building the instance without the INTERNET permission throws IllegalArgumentException,
        // so getInstance and every static helper fail in that case.
        require(PermissionChecker.hasInternetPermission(context)) { "INTERNET permission is required." }
    }

    /**
     * Pending calls are replayed only here and in identify and screen, not at the end of setup, so
     * queued events wait until the next call after setup.
     */
    fun track(event: String, properties: Properties? = null, options: Options? = null) {
        if (!isAnalyticsInitialized()) {
            logger.info("track ~ RalrerioUniversalSDK hasn't initialized yet")
            unTrackedAnalytics.offer(PendingAnalytics(event, properties, options))
            return
        }

        checkPendingAnalytics()
        analytics.track(event, properties, options)
    }

    fun identify(userId: String, traits: Traits? = null, options: Options? = null) {
        if (!isAnalyticsInitialized()) {
            logger.info("identify ~ RalrerioUniversalSDK hasn't initialized yet")
            unIdentifyAnalytics.offer(PendingAnalytics(userId, traits, options))
            return
        }

        checkPendingAnalytics()
        analytics.identify(userId, traits, options)
    }

    /**
     * Screen calls carry no Options, so queued entries store null for opts.
     */
    fun screen(name: String, properties: Properties?) {
        if (!isAnalyticsInitialized()) {
            logger.info("screen ~ RalrerioUniversalSDK hasn't initialized yet")
            unScreenAnalytics.offer(PendingAnalytics(name, properties, null))
            return
        }

        checkPendingAnalytics()
        analytics.screen(name, properties)
    }

    /**
     * Unlike track, identify and screen, a flush is not queued: it throws IllegalStateException
     * through getAnalytics when setup has not run.
     */
    fun performFlush() {
        getAnalytics().performFlush()
    }

    private fun getAnalytics(): AnalyticsClient {
        if (isAnalyticsInitialized()) {
            return analytics
        }
        throw IllegalStateException("AiactivUniversalSDK hasn't initialized yet")
    }

    private fun isAnalyticsInitialized(): Boolean {
        return this::analytics.isInitialized
    }

    /**
     * Polls until the queue returns null, so items added by another thread during the loop are
     * also drained.
     */
    private fun <T> Queue<T>.pollAll(onPoll: (T) -> Unit) {
        if (!this.isEmpty()) {
            var item: T?
            while (this.poll().also { item = it } != null) {
                onPoll(item!!)
            }
        }
    }

    /**
     * Queues are drained in a fixed order (all tracks, then identifies, then screens), so the
     * replay does not keep the order in which mixed calls were made.
     */
    private fun checkPendingAnalytics() {
        unTrackedAnalytics.pollAll { analytics.track(it.type, it.extras, it.opts) }
        unIdentifyAnalytics.pollAll { analytics.identify(it.type, it.extras, it.opts) }
        unScreenAnalytics.pollAll { analytics.screen(it.type, it.extras) }
    }

    /**
     * Must run before initAdNetwork and before the IP lookup in setup, both of which read
     * analytics.analyticsContext.
     */
    internal fun initAnalytics(writeKey: String, configs: Configuration) {
        val batchEndpoint = configs.batchEndpoint
        val application = context.applicationContext as Application
        val integrationFactories = ArrayList<PayloadHandler.Factory>()

        val collectDeviceId = true
        val defaultOptions = Options()
        // Each entry of a fresh Options keeps its value when it is a Boolean and is set to true
        // otherwise; for example a key mapped to a non-Boolean value becomes enabled.
        for ((key, value) in defaultOptions.integrations()) {
            if (value is Boolean) {
                defaultOptions.setIntegration(key, value)
            } else {
                defaultOptions.setIntegration(key, true)
            }
        }

        val traitsCache = Traits.Cache(application, writeKey)
        // Traits are created only when none are cached, so the anonymous id and identify's user
        // survive a new setup.
        if (!traitsCache.preferences.contains(traitsCache.key) || traitsCache.get() == null) {
            traitsCache.set(Traits.create())
        }
        // The non-null assertion relies on the cache block above having stored Traits whenever
        // none were present.
        val analyticsContext: AnalyticsContext =
            AnalyticsContext.create(application, traitsCache.get()!!, collectDeviceId)

        // Probes by reflection for the Play services advertising-ID client so the SDK works when
        // that library is absent.
        val hasAdvertisingIdClient = try {
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
        if (hasAdvertisingIdClient) {
            // The advertising ID is attached on the IO dispatcher without waiting, so the client
            // below is built and events may be sent before the ID is present in the context.
            CoroutineScope(Dispatchers.IO).launch {
                analyticsContext.attachAdvertisingId(context)
            }
        } else {
            debug("Not collecting advertising ID because com.google.android.gms.ads.identifier.AdvertisingIdClient was not found on the classpath.")
        }

        // The flushable integration is the only factory registered, and the client receives it
        // through this list.
        integrationFactories.add(FlushableIntegration.FACTORY)

        // The client shares the same analyticsContext and traitsCache built above, so later
        // additions such as the IP are seen by it.
        this.analytics = AnalyticsClient(
            context,
            writeKey,
            batchEndpoint,
            writeKey,
            integrationFactories,
            analyticsContext,
            defaultOptions,
            ArrayList(),
            emptyMap(),
            traitsCache
        )
    }

    /**
     * adNetwork is assigned before the fetch, so the client is kept even when fetchContainer
     * returns an error.
     */
    private suspend fun initAdNetwork(writeKey: String): AiactivSetupResult<List<Inventory>> {
        return AdNetworkClient(context, writeKey, configs).also {
            adNetwork = it
        }.fetchContainer(analytics.analyticsContext).let { container ->
            when (container) {
                is AiactivSetupResult.Success -> AiactivSetupResult.Success(container.data.inventories)
                is AiactivSetupResult.Error -> AiactivSetupResult.Error(container.error)
            }
        }
    }

    /**
     * Returns an empty list when setup has not created a client or the client holds no container.
     */
    fun getAdNetworkInventories(): List<Inventory> {
        return adNetwork?.container?.inventories.orEmpty()
    }

    internal fun getAdNetworkContainer(): Container? {
        return adNetwork?.container
    }

    /**
     * type holds the event name, the userId or the screen name depending on which queue the entry
     * sits in; extras holds Properties or Traits accordingly.
     */
    data class PendingAnalytics<T : AnalyticsPayload>(
        val type: String,
        val extras: T?,
        val opts: Options?
    )
}
