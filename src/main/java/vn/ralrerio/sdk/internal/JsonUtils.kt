package vn.ralrerio.sdk.internal

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.Writer

internal object JsonUtils {
    /**
     * One shared instance is enough, because a Gson instance can be used from several threads at
     * once.
     */
    private val gson = Gson()

    /**
     * Parses a JSON object into a map; numbers come back as Double, nested objects as maps.
     */
    fun getValueMap(json: String): Map<String, Any?> =
        gson.fromJson(json, object : TypeToken<Map<String, Any?>>() {}.type)

    /**
     * Writes [payload] as JSON and flushes [writer].
     */
    fun write(payload: Map<String, *>, writer: Writer) {
        gson.toJson(payload, writer)
        writer.flush()
    }
}
