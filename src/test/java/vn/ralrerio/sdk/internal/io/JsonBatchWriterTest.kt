/*
 * Checks the gzip-compressed JSON request that JsonBatchWriter builds through its chained begin,
 * emit and end calls. It also checks that the writer refuses a batch with no payloads.
 */
package vn.ralrerio.sdk.internal.io

import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonBatchWriterTest {

    @Test
    fun writesTheBatchRequest() {
        val bytes = ByteArrayOutputStream()
        // close() comes last because it finishes the gzip stream, and the bytes are read only
        // after that.
        JsonBatchWriter("key@android", GZIPOutputStream(bytes))
            .beginRequest("adNetwork").beginBatch()
            .emitPayload("""{"event":"bid_request","properties":{"id":"r1"}}""")
            .emitPayload("""{"event":"bid_response","n":2}""")
            .endBatch().endRequest().close()

        val text = String(GZIPInputStream(bytes.toByteArray().inputStream()).readBytes())
        val request = JsonParser.parseString(text).asJsonObject
        assertEquals("key@android", request["writeKey"].asString)
        assertEquals("adNetwork", request["typeSDK"].asString)
        // Each payload string is embedded as a JSON object, not as a quoted string, since its
        // fields are read back as objects.
        val batch = request["batch"].asJsonArray
        assertEquals(2, batch.size())
        assertEquals("r1", batch[0].asJsonObject["properties"].asJsonObject["id"].asString)
        assertEquals(2, batch[1].asJsonObject["n"].asInt)
        // Only the presence of sentAt is checked, not its value.
        assertTrue(request["sentAt"].asString.isNotEmpty())
    }

    /**
     * endBatch with no emitted payload throws IOException. A null type passed to beginRequest is
     * accepted up to that point.
     */
    @Test(expected = IOException::class)
    fun anEmptyBatchThrows() {
        JsonBatchWriter("key@android", GZIPOutputStream(ByteArrayOutputStream()))
            .beginRequest(null).beginBatch().endBatch()
    }
}
