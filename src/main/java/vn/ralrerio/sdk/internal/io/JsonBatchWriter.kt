package vn.ralrerio.sdk.internal.io

import android.util.JsonWriter
import java.io.BufferedWriter
import java.io.Closeable
import java.io.IOException
import java.io.OutputStreamWriter
import java.util.Date
import java.util.zip.GZIPOutputStream
import vn.ralrerio.sdk.internal.helper.DateFormatter

/**
 * Call order: beginRequest, beginBatch, endBatch, endRequest, then close.
 */
class JsonBatchWriter(private val writeKeyPlatform: String, stream: GZIPOutputStream) : Closeable {

    private val writer = BufferedWriter(OutputStreamWriter(stream))
    private val jsonWriter = JsonWriter(writer)

    private var hasPayload: Boolean = false

    /**
     * typeSDK is left out of the JSON when null.
     */
    fun beginRequest(typeSDK: String? = null): JsonBatchWriter = apply {
        jsonWriter.apply {
            beginObject()
            name("writeKey").value(writeKeyPlatform)
            if (typeSDK != null) {
                name("typeSDK").value(typeSDK)
            }
        }
    }

    fun beginBatch(): JsonBatchWriter = apply {
        jsonWriter.name("batch").beginArray()
        hasPayload = false
    }

    fun endBatch(): JsonBatchWriter = apply {
        // An empty batch array is rejected with IOException.
        if (!hasPayload) throw IOException("At least one payload must be provided.")
        jsonWriter.endArray()
    }

    fun endRequest(): JsonBatchWriter = apply {
        // sentAt is stamped when the request ends, not when it began.
        jsonWriter.name("sentAt").value(DateFormatter.format(Date())).endObject()
    }

    override fun close() {
        // Also closes the underlying writers and the gzip stream, which finishes the gzip output.
        jsonWriter.close()
    }
}
