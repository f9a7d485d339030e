/*
 * Checks that a FileQueue over a QueueFile keeps records in insertion order and that remove drops
 * the oldest records. It also checks that records persist on disk, so a new FileQueue on the same
 * file sees them after close.
 */
package vn.ralrerio.sdk.internal.io

import java.io.File
import java.io.InputStream
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class FileQueueTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun FileQueue.records(): List<String> {
        val records = mutableListOf<String>()
        forEach(object : PayloadQueue.ElementCallback {
            override fun read(inputStream: InputStream, size: Int): Boolean {
                val bytes = inputStream.readBytes()
                // The declared size must equal the bytes the stream yields, so each element's
                // stream holds only its own record.
                assertEquals(size, bytes.size)
                records.add(String(bytes))
                return true
            }
        })
        return records
    }

    @Test
    fun keepsRecordsInOrderAfterRemoveAndAcrossReopen() {
        val file = File(folder.root, "queue")
        val queue = FileQueue(QueueFile(file))
        (0 until 10).forEach { queue.add("payload-$it".toByteArray()) }
        assertEquals((0 until 10).map { "payload-$it" }, queue.records())

        // remove(6) drops the six oldest, leaving payload-6 to payload-9. Adding payload-10 then
        // gives five records.
        queue.remove(6)
        queue.add("payload-10".toByteArray())
        assertEquals((6..10).map { "payload-$it" }, queue.records())
        queue.close()

        val reopened = FileQueue(QueueFile(file))
        assertEquals(5, reopened.size())
        assertEquals((6..10).map { "payload-$it" }, reopened.records())
        // remove(5) empties the reopened queue, so only payload-11 survives the final reopen.
        reopened.remove(5)
        reopened.add("payload-11".toByteArray())
        reopened.close()
        assertEquals(listOf("payload-11"), FileQueue(QueueFile(file)).records())
    }
}
