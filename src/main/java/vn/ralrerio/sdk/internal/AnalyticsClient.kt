/*
 * Each public call starts a payload builder and passes it to fillAndRun. fillAndRun adds the
 * shared analytics context, the integrations and the ids from the traits cache, then builds the
 * payload. The payload goes through the global middlewares. Each handler then gets it through that
 * handler's own destination middlewares, and the payload is dispatched by its type. identify is
 * the only call that writes the traits cache and context. The other calls only read them.
 * performFlush acts on the handlers alone.
 */
package vn.ralrerio.sdk.internal

import android.content.Context
import vn.ralrerio.sdk.analytics.AnalyticsContext
import vn.ralrerio.sdk.analytics.Middleware
import vn.ralrerio.sdk.analytics.MiddlewareChain
import vn.ralrerio.sdk.analytics.Options
import vn.ralrerio.sdk.analytics.Traits
import vn.ralrerio.sdk.analytics.integrations.BasePayload
import vn.ralrerio.sdk.analytics.integrations.IdentifyPayload
import vn.ralrerio.sdk.analytics.integrations.PayloadHandler
import vn.ralrerio.sdk.analytics.integrations.ScreenPayload
import vn.ralrerio.sdk.analytics.integrations.TrackPayload

/**
 * Builds the analytics payloads, runs them through the middlewares and hands them to the payload
 * handlers made by the factories. tag names this client's on-disk queue.
 */
class AnalyticsClient internal constructor(
    val context: Context,
    internal val writeKey: String,
    internal val batchEndpoint: String,
    internal val tag: String,
    factories: List<PayloadHandler.Factory>,
    val analyticsContext: AnalyticsContext,
    private val defaultOptions: Options,
    private val middlewares: List<Middleware>,
    private val destinationMiddleware: Map<String, List<Middleware>>,
    private val traitsCache: Traits.Cache
) {
    /**
     * There is one handler per factory key. If two factories give the same key, the later one
     * replaces the earlier one.
     */
    private val handlers: Map<String, PayloadHandler<*>> = factories.associate { it.key() to it.create(this) }

    fun track(event: String, properties: Properties?, options: Options?) {
        val builder = TrackPayload.Builder().event(event)
        properties?.let { builder.properties(it) }
        fillAndRun(builder, options)
    }

    /**
     * The user id and the given traits are merged into the cached traits, so later payloads carry
     * the user id, also after a new setup.
     */
    fun identify(userId: String, traits: Traits?, options: Options?) {
        // Starts from the cached traits, or from new ones when nothing is cached. Earlier traits
        // keep their values unless the given ones overwrite them.
        val cached = traitsCache.get() ?: Traits.create()
        traits?.let { cached.putAll(it) }
        cached.putUserId(userId)
        // The cache is stored before fillAndRun runs, because fillAndRun takes the payload's user
        // id from the cache.
        traitsCache.set(cached)
        // Puts the merged traits into the shared analytics context, which fillAndRun attaches to
        // every payload.
        analyticsContext.putValue(AnalyticsContext.TRAITS_KEY, Traits(cached))
        fillAndRun(IdentifyPayload.Builder().traits(cached), options)
    }

    fun screen(name: String, properties: Properties?) {
        val builder = ScreenPayload.Builder().name(name)
        properties?.let { builder.properties(it) }
        // Screens take no options, so defaultOptions always decide their integrations.
        fillAndRun(builder, null)
    }

    fun performFlush() {
        // Each handler flushes in turn, in the map's iteration order.
        handlers.values.forEach { it.performFlush() }
    }

    private fun <P : BasePayload, B : BasePayload.Builder<P, B>> fillAndRun(builder: B, options: Options?) {
        val traits = traitsCache.get()
        // A null options falls back to defaultOptions for the integrations only.
        builder.context(analyticsContext).integrations((options ?: defaultOptions).integrations())
        // The ids are set only when the cache holds traits that carry them. Before any identify,
        // the userId stays unset.
        traits?.anonymousId()?.let { builder.anonymousId(it) }
        traits?.userId()?.let { builder.userId(it) }
        val payload = builder.build()
        // The global chain starts at index 0. Its complete callback is the only path by which the
        // handlers get a payload.
        MiddlewareChain(0, payload, middlewares, object : Middleware.Callback {
            override fun complete(payload: BasePayload) {
                handlers.forEach { (key, handler) -> deliver(key, handler, payload) }
            }
        }).proceed(payload)
    }

    private fun deliver(key: String, handler: PayloadHandler<*>, payload: BasePayload) {
        // Destination middlewares are keyed like the handlers. A key with no entry runs an empty
        // chain.
        MiddlewareChain(0, payload, destinationMiddleware[key].orEmpty(), object : Middleware.Callback {
            override fun complete(payload: BasePayload) {
                // A payload of any type other than these three reaches no handler.
                when (payload) {
                    is TrackPayload -> handler.onTrack(payload)
                    is IdentifyPayload -> handler.onIdentify(payload)
                    is ScreenPayload -> handler.onScreen(payload)
                }
            }
        }).proceed(payload)
    }
}
