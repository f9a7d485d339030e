/*
 * Defines the common shape of analytics messages: a map-backed payload that records a type,
 * message id, formatted timestamp, context, and optional integration and user fields. Subclass
 * builders collect fields through fluent setters that return the concrete builder via self(). The
 * no-argument build() then fills in defaults and hands everything to the subclass's abstract
 * build, which calls the multi-argument constructor here. Readers get the type, user id and
 * integrations back from the stored map.
 */
package vn.ralrerio.sdk.analytics.integrations

import java.util.Date
import java.util.UUID
import vn.ralrerio.sdk.internal.AnalyticsPayload
import vn.ralrerio.sdk.internal.helper.DateFormatter

/**
 *  Super class of [ScreenPayload], [TrackPayload] and [IdentifyPayload]
 */
abstract class BasePayload : AnalyticsPayload {
    /**
     * Analytics message type
     */
    enum class Type {
        identify, screen, track
    }

    /**
     * The self-typed B parameter lets the setters declared here return the subclass builder, so
     * chained calls keep subclass setters such as event available.
     */
    abstract class Builder<P : BasePayload, B : Builder<P, B>> {
        var messageId: String? = null
        var timestamp: Date? = null
        var context: Map<String, Any?>? = null
        var integrations: LinkedHashMap<String, Any?>? = null
        var userId: String? = null
        var anonymousId: String? = null
        var useUtc: Boolean = false

        abstract fun build(
            messageId: String?,
            timestamp: Date?,
            context: Map<String, Any?>?,
            integrations: LinkedHashMap<String, Any?>?,
            userId: String?,
            anonymousId: String?,
            useUtc: Boolean
        ): P

        /**
         * Must return this builder as B, because the setters return it so that chaining stays
         * typed.
         */
        abstract fun self(): B

        fun messageId(messageId: String): B {
            this.messageId = messageId
            return self()
        }

        fun timestamp(timestamp: Date): B {
            this.timestamp = timestamp
            return self()
        }

        /**
         * A copy is kept, so later changes to the caller's map do not reach the payload.
         */
        fun context(context: Map<String, Any?>): B {
            this.context = LinkedHashMap(context)
            return self()
        }

        fun integrations(integrations: Map<String, Any?>): B {
            this.integrations = LinkedHashMap(integrations)
            return self()
        }

        fun userId(userId: String): B {
            this.userId = userId
            return self()
        }

        fun anonymousId(anonymousId: String): B {
            this.anonymousId = anonymousId
            return self()
        }

        /**
         * An unset messageId gets a random UUID and an unset timestamp the current time.
         */
        fun build(): P {
            return build(
                messageId ?: UUID.randomUUID().toString(),
                timestamp ?: Date(),
                context,
                integrations,
                userId,
                anonymousId,
                useUtc
            )
        }

        /**
         * True only for a non-null, non-empty id, so an empty string counts as absent.
         */
        fun hasUserId(): Boolean {
            return !userId.isNullOrEmpty()
        }
    }

    constructor()

    constructor(
        type: Type,
        messageId: String?,
        timestamp: Date?,
        context: Map<String, Any?>?,
        integrations: LinkedHashMap<String, Any?>?,
        userId: String?,
        anonymousId: String?,
        useUtc: Boolean
    ) {
        put("type", type.name)
        put("messageId", messageId)
        // A null timestamp leaves the key out; otherwise useUtc picks between the UTC and default
        // formatter output, stored as a string.
        if (timestamp != null) {
            if (useUtc) put(
                "timestamp",
                DateFormatter.formatUtc(timestamp)
            ) else put("timestamp", DateFormatter.format(timestamp))
        }
        // context is stored even when null, unlike the optional keys below, which are left out
        // when null.
        put("context", context)
        if (integrations != null) put("integrations", integrations)
        if (userId != null) put("userId", userId)
        if (anonymousId != null) put("anonymousId", anonymousId)
    }

    /**
     * Analytics message type
     * @return a [Type] enum of this payload
     */
    fun getType(): Type? {
        // The type may be held as the enum or as its name string, which is what the constructor
        // stores; an unknown string makes valueOf throw IllegalArgumentException.
        return when (val obj = get("type")) {
            is Type -> {
                obj
            }

            is String -> {
                Type.valueOf(obj)
            }

            else -> {
                null
            }
        }
    }

    /**
     * UserId assigned for this payload
     * @return the user id attached to this message
     */
    fun userId(): String? {
        return getString("userId")
    }

    /**
     * Get integrations attached to this payload
     */
    fun getIntegrations(): AnalyticsPayload? {
        return getValueMap("integrations")
    }

    /**
     * Narrows the return type so that chained putValue calls keep a BasePayload.
     */
    override fun putValue(key: String, value: Any?): BasePayload {
        super.putValue(key, value)
        return this
    }

}
