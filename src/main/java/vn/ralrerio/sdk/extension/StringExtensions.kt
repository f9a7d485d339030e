package vn.ralrerio.sdk.extension

import org.json.JSONException
import org.json.JSONObject

/**
 * True when the string parses as a JSON object.
 */
internal fun String.isValidJSON(): Boolean {
    // Only an object counts: a JSON array or a bare value gives false.
    return try {
        JSONObject(this)
        true
    } catch (e: JSONException) {
        false
    }
}
