/*
 * Keeps payloads in a linked list in insertion order; removals take from the head and forEach
 * walks from the head.
 */
package vn.ralrerio.sdk.internal.io

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.LinkedList

/** A first-in-first-out queue of payload that is backed by memory. */
internal class InMemoryQueue : PayloadQueue() {
    private val payloads = LinkedList<ByteArray>()
    override fun size() = payloads.size

    override fun remove(count: Int) {
        for (i in 0 until count) {
            // Throws NoSuchElementException if count exceeds the size, after removing what was
            // there.
            payloads.remove()
        }
    }

    override fun add(data: ByteArray) {
        payloads.add(data)
    }

    override fun forEach(visitor: ElementCallback) {
        var i = 0
        val size = size()
        while (i < size) {
            val data = payloads[i]
            val ins: InputStream = ByteArrayInputStream(data)
            // A false return from the visitor ends the walk early.
            if (!visitor.read(ins, data.size)) {
                break
            }
            i++
        }
    }
}
