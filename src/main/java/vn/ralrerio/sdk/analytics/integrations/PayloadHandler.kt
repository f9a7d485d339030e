package vn.ralrerio.sdk.analytics.integrations

import vn.ralrerio.sdk.analytics.FlushableIntegration
import vn.ralrerio.sdk.internal.AnalyticsClient

abstract class PayloadHandler<T> {
    /**
     * handle returns the integration that serves the given client, and complete signals that
     * handling is over.
     */
    interface Listener {
        fun handle(analyticsClient: AnalyticsClient): FlushableIntegration<*>
        fun complete()
    }

    /**
     * Makes the handler for a client; key names the handler in the client's destination
     * middleware.
     */
    interface Factory {
        fun create(analyticsClient: AnalyticsClient): PayloadHandler<*>
        fun key(): String
    }

    /**
     * The defaults do nothing, so a subclass overrides only the payload types it handles.
     */
    open fun onIdentify(identify: IdentifyPayload) {

    }

    open fun onTrack(track: TrackPayload) {

    }

    open fun onScreen(screen: ScreenPayload) {

    }

    open fun performFlush() {

    }
}
