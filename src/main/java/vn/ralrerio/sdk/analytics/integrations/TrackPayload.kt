/*
 * Builds track messages: the builder gathers the event, properties and shared base fields, then
 * the constructor passes the base fields to BasePayload and stores the event-specific keys on top.
 */
package vn.ralrerio.sdk.analytics.integrations

import java.util.Date

class TrackPayload(
    messageId: String?,
    timestamp: Date?,
    context: Map<String, Any?>?,
    integrations: LinkedHashMap<String, Any?>?,
    userId: String?,
    anonymousId: String?,
    event: String?,
    adData: Map<String, Any?>?,
    properties: Map<String, Any?>?,
    useUtc: Boolean
) : BasePayload(
    Type.track,
    messageId,
    timestamp,
    context,
    integrations,
    userId,
    anonymousId,
    useUtc
) {
    class Builder : BasePayload.Builder<TrackPayload, TrackPayload.Builder>() {
        override fun build(
            messageId: String?,
            timestamp: Date?,
            context: Map<String, Any?>?,
            integrations: LinkedHashMap<String, Any?>?,
            userId: String?,
            anonymousId: String?,
            useUtc: Boolean
        ): TrackPayload {
            return TrackPayload(
                messageId,
                timestamp,
                context,
                integrations,
                userId,
                anonymousId,
                event,
                adData,
                properties,
                useUtc
            )
        }

        override fun self(): TrackPayload.Builder {
            return this
        }

        /**
         * adData has no fluent setter here, so it is set by assigning the property directly.
         */
        var event: String? = null
        var adData: Map<String, Any?>? = null
        var properties: Map<String, Any?>? = null

        fun event(event: String): Builder {
            this.event = event
            return this
        }

        /**
         * The map is kept as passed, not copied, unlike context and integrations in the base
         * builder.
         */
        fun properties(properties: Map<String, Any?>): Builder {
            this.properties = properties
            return this
        }
    }

    /**
     * event and properties are stored even when null, while adData is added only when present.
     */
    init {
        put("event", event)
        put("properties", properties)
        if (adData != null) {
            put("adData", adData)
        }
    }

    override fun toString(): String {
        // The non-null assertion throws NullPointerException when the payload was built without an
        // event.
        val event = getString("event")!!
        return "TrackPayload{event = $event}"
    }
}
