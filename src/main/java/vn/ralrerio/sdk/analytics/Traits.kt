package vn.ralrerio.sdk.analytics

import android.content.Context
import android.content.SharedPreferences
import java.io.StringWriter
import java.util.UUID
import vn.ralrerio.sdk.internal.AnalyticsPayload
import vn.ralrerio.sdk.internal.JsonUtils

/**
 * What is known about the user: the anonymous id, the user id once identify set it, and the traits
 * given to identify. Kept per write key in SharedPreferences, so it survives a restart.
 */
class Traits : AnalyticsPayload {
    constructor() : super()

    constructor(map: Map<String, Any?>) : super(map)

    fun anonymousId(): String? {
        // Null unless these traits were made by create() or loaded with an id.
        return getString(ANONYMOUS_ID_KEY)
    }

    fun userId(): String? {
        return getString(USER_ID_KEY)
    }

    fun putUserId(userId: String): Traits {
        // Replaces any earlier user id.
        put(USER_ID_KEY, userId)
        return this
    }

    /**
     * Stores the traits of one write key as JSON under [key].
     */
    class Cache(context: Context, val key: String) {
        /**
         * One preferences file serves all write keys, and each key holds one JSON string.
         */
        val preferences: SharedPreferences =
            context.getSharedPreferences("ralrerio-traits", Context.MODE_PRIVATE)

        fun get(): Traits? {
            // Null when nothing has been stored under key.
            val json = preferences.getString(key, null) ?: return null
            return Traits(JsonUtils.getValueMap(json))
        }

        fun set(traits: Traits) {
            val writer = StringWriter()
            JsonUtils.write(traits, writer)
            // apply() writes to disk asynchronously, though the new value is readable at once.
            preferences.edit().putString(key, writer.toString()).apply()
        }
    }

    /**
     * Gives the traits cached for a write key, or null when none are.
     */
    class TraitsBuilder(private val context: Context, private val key: String) {
        fun build(): Traits? {
            return Cache(context.applicationContext, key).get()
        }
    }

    companion object {
        private const val ANONYMOUS_ID_KEY = "anonymousId"
        private const val USER_ID_KEY = "userId"

        /**
         * New traits with a fresh random anonymous id.
         */
        fun create(): Traits {
            // Each call gives a different id, and cached traits keep whichever id was stored.
            return Traits().apply { put(ANONYMOUS_ID_KEY, UUID.randomUUID().toString()) }
        }
    }
}
