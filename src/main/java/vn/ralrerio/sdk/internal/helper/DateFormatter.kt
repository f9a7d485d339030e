package vn.ralrerio.sdk.internal.helper

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * ISO-8601 timestamps with milliseconds. A formatter is made per call, since SimpleDateFormat is not
 * thread-safe.
 */
internal object DateFormatter {

    /** With the device's offset, e.g. 2024-05-01T14:03:07.123+07:00. */
    fun format(date: Date): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(date)

    /** In UTC, e.g. 2024-05-01T07:03:07.123Z. */
    fun formatUtc(date: Date): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            // Without this the literal 'Z' would label local time as UTC. In format, XXX already
            // prints Z at a zero offset.
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(date)
}
