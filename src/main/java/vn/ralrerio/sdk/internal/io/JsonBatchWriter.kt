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

    /**
     * Writes [json], one payload already serialized, as the next element of the batch.
     * JsonWriter has no method for a raw value, so the text goes to the underlying writer, which
     * JsonWriter writes to unbuffered; JsonWriter still counts the array as empty, so the commas
     * between elements are written here.
     */
    fun emitPayload(json: String): JsonBatchWriter = apply {
        if (hasPayload) writer.write(",")
        writer.write(json)
        hasPayload = true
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
