package vn.ralrerio.sdk.analytics

/**
 * Per-call options; integrations maps an integration's key to whether it gets the call.
 */
class Options {
    private val integrations = LinkedHashMap<String, Any?>()

    /**
     * A copy, so the caller can set integrations while walking it.
     */
    fun integrations(): Map<String, Any?> {
        return LinkedHashMap(integrations)
    }

    /**
     * A repeated key overwrites its earlier value but keeps its first position.
     */
    fun setIntegration(key: String, enabled: Boolean): Options {
        integrations[key] = enabled
        return this
    }
}
