package vn.ralrerio.sdk.analytics

import vn.ralrerio.sdk.analytics.integrations.BasePayload

internal class MiddlewareChain(
    private val index: Int,
    payload: BasePayload,
    private val middlewares: List<Middleware>,
    private val callback: Middleware.Callback
) {

    /**
     * When index reaches the size of the list, the callback receives newPayload and no middleware
     * runs, so an empty list completes at once.
     */
    fun proceed(newPayload: BasePayload) {
        if (index < middlewares.size) {
            // The next link is handed to the middleware, which proceeds through it
            middlewares[index].intercept(MiddlewareChain(index + 1, newPayload, middlewares, callback))
        } else {
            callback.complete(newPayload)
        }
    }
}
