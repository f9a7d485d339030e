package vn.ralrerio.sdk.analytics

import vn.ralrerio.sdk.analytics.integrations.BasePayload

/**
 * A step a payload passes through before it reaches the integrations; see [MiddlewareChain].
 */
internal interface Middleware {
    /**
     * Receives the chain rather than the payload, and reaches the payload through it.
     */
    fun intercept(chain: MiddlewareChain)

    interface Callback {
        fun complete(payload: BasePayload)
    }
}
