/*
 * Adapts a QueueFile to the PayloadQueue interface, holding the QueueFile's monitor during size,
 * forEach and close; remove and add call it without that lock here.
 */
package vn.ralrerio.sdk.internal.io

import java.io.IOException

class FileQueue(
    private val queueFile: QueueFile
) : PayloadQueue() {

    override fun size(): Int {
        synchronized(queueFile) { return queueFile.size() }
    }

    override fun remove(count: Int) {
        try {
            queueFile.remove(count)
        } catch (e: ArrayIndexOutOfBoundsException) {
            // Callers see a bad remove count as an IOException rather than an array index error.
            throw IOException(e)
        }
    }

    override fun add(data: ByteArray) {
        queueFile.add(data)
    }

    override fun forEach(visitor: ElementCallback) {
        synchronized(queueFile) {
            var position = queueFile.first.position
            for (i in 0 until queueFile.size()) {
                val current = queueFile.readElement(position)
                // Stops as soon as the visitor returns false, leaving later elements unread.
                if (!visitor.read(queueFile.ElementInputStream(current), current.length)) {
                    break
                }
                // Skip the 4-byte element header and the element data
                position = queueFile.wrapPosition(current.position + 4 + current.length)
            }
        }
    }

    override fun close() {
        synchronized(queueFile) {
            queueFile.close()
        }
    }
}
