/*
 * An identify payload: the common fields go to BasePayload with type identify, and the user's
 * traits are added under "traits".
 */
package vn.ralrerio.sdk.analytics.integrations

import java.util.Date

class IdentifyPayload(
    messageId: String?,
    timestamp: Date?,
    context: Map<String, Any?>?,
    integrations: LinkedHashMap<String, Any?>?,
    userId: String?,
    anonymousId: String?,
    traits: Map<String, Any?>?,
    useUtc: Boolean
) : BasePayload(
    Type.identify,
    messageId,
    timestamp,
    context,
    integrations,
    userId,
    anonymousId,
    useUtc
) {
    class Builder : BasePayload.Builder<IdentifyPayload, IdentifyPayload.Builder>() {
        /**
         * Called by the base builder with the shared fields; traits comes from this builder and is
         * null when traits() was never called.
         */
        override fun build(
            messageId: String?,
            timestamp: Date?,
            context: Map<String, Any?>?,
            integrations: LinkedHashMap<String, Any?>?,
            userId: String?,
            anonymousId: String?,
            useUtc: Boolean
        ): IdentifyPayload {
            return IdentifyPayload(
                messageId,
                timestamp,
                context,
                integrations,
                userId,
                anonymousId,
                traits,
                useUtc
            )
        }

        /**
         * Returns this same builder, typed as the subclass, for the base builder's chained
         * setters.
         */
        override fun self(): IdentifyPayload.Builder {
            return this
        }

        var traits: Map<String, Any?>? = null

        fun traits(traits: Map<String, Any?>): Builder {
            this.traits = traits
            return this
        }
    }

    init {
        // Runs after the BasePayload constructor, so the key goes into the map it already built;
        // put is called even when traits is null.
        put("traits", traits)
    }
}
