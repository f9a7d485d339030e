/*
 * A screen payload: BasePayload takes the common fields with type screen, and the screen's name
 * and properties are added to the map afterwards. Builder gathers name and properties alongside
 * the base builder's fields and hands them to the constructor in build.
 */
package vn.ralrerio.sdk.analytics.integrations

import java.util.Date

class ScreenPayload(
    messageId: String?,
    timestamp: Date?,
    context: Map<String, Any?>?,
    integrations: LinkedHashMap<String, Any?>?,
    userId: String?,
    anonymousId: String?,
    name: String?,
    properties: Map<String, Any?>?,
    useUtc: Boolean
) : BasePayload(
    Type.screen,
    messageId,
    timestamp,
    context,
    integrations,
    userId,
    anonymousId,
    useUtc
) {
    class Builder : BasePayload.Builder<ScreenPayload, ScreenPayload.Builder>() {
        /**
         * Gets the shared fields from the base builder; name and properties are whatever the
         * setters left, or null if they were never called.
         */
        override fun build(
            messageId: String?,
            timestamp: Date?,
            context: Map<String, Any?>?,
            integrations: LinkedHashMap<String, Any?>?,
            userId: String?,
            anonymousId: String?,
            useUtc: Boolean
        ): ScreenPayload {
            return ScreenPayload(
                messageId,
                timestamp,
                context,
                integrations,
                userId,
                anonymousId,
                name,
                properties,
                useUtc
            )
        }

        /**
         * Lets the base builder's setters return this builder with its subclass type.
         */
        override fun self(): ScreenPayload.Builder {
            return this
        }

        var name: String? = null
        var properties: Map<String, Any?>? = null

        fun name(name: String): Builder {
            this.name = name
            return this
        }

        /**
         * Keeps the map it is given; a second call replaces the first.
         */
        fun properties(properties: Map<String, Any?>): Builder {
            this.properties = properties
            return this
        }
    }

    /**
     * name and properties are always stored, even when null.
     */
    init {
        put("name", name)
        put("properties", properties)
    }
}
