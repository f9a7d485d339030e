/*
 * Wraps a map as a payload after writing the current epoch-millisecond time into the caller's own
 * map under timestamp.
 */
package vn.ralrerio.sdk.analytics

import vn.ralrerio.sdk.internal.AnalyticsPayload

internal class TimestampedMap(map: Map<String, Any?>) : AnalyticsPayload(map) {
    /** Factory to create our [TimestampedMap]  */
    object Factory {
        fun create(map: MutableMap<String, Any?>): TimestampedMap {
            map["timestamp"] = System.currentTimeMillis()
            return TimestampedMap(map)
        }
    }
}
