package vn.ralrerio.sdk.analytics

import vn.ralrerio.sdk.analytics.integrations.BasePayload

/**
 * A step a payload passes through before it reaches the integrations; see [MiddlewareChain].
 */
interface Middleware {
    fun intercept()

    interface Callback {
        fun complete(payload: BasePayload)
    }
}
