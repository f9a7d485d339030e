package vn.ralrerio.sdk.internal

/**
 * A String-keyed map of JSON values. Gson fills it through the no-arg constructor, so numbers
 * arrive as Double and nested objects as plain maps.
 */
open class AnalyticsPayload() : LinkedHashMap<String, Any?>() {

    /**
     * The entries are copied, so later changes to map do not show here.
     */
    constructor(map: Map<String, Any?>) : this() {
        putAll(map)
    }

    /**
     * Returns this, so several values can be put in one chain.
     */
    open fun putValue(key: String, value: Any?): AnalyticsPayload {
        put(key, value)
        return this
    }

    fun getString(key: String): String? {
        // Other values come back through toString, so a Double 3 from Gson reads as "3.0".
        return when (val value = get(key)) {
            null -> null
            is String -> value
            else -> value.toString()
        }
    }

    /**
     * Any number is accepted, so the Double values Gson gives come back as Int.
     */
    fun getInt(key: String, defaultValue: Int?): Int? {
        // A fraction is cut toward zero, so 2.9 gives 2. The string "2.0" is not an Int and gives
        // defaultValue.
        return when (val value = get(key)) {
            is Number -> value.toInt()
            is String -> value.toIntOrNull() ?: defaultValue
            else -> defaultValue
        }
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        // Only the lower-case strings "true" and "false" count; "True" gives defaultValue.
        return when (val value = get(key)) {
            is Boolean -> value
            is String -> value.toBooleanStrictOrNull() ?: defaultValue
            else -> defaultValue
        }
    }

    /**
     * A nested map that is not yet an AnalyticsPayload is returned as a copy.
     */
    fun getValueMap(key: String): AnalyticsPayload? {
        // The copy is never put back, so changes made to it are lost; its keys become strings.
        return when (val value = get(key)) {
            is AnalyticsPayload -> value
            is Map<*, *> -> AnalyticsPayload().also { payload ->
                value.forEach { (k, v) -> payload[k.toString()] = v }
            }
            else -> null
        }
    }
}
