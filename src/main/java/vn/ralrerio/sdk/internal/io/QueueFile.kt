package vn.ralrerio.sdk.internal.io

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer

/**
 * A first-in-first-out queue of byte records kept in one file, so the records survive a restart.
 *
 * Layout: a 12-byte header (record count, position of the first record, position of the last
 * record), then the records one after another, each a 4-byte length and its bytes. A new record
 * goes after the last one. Removed records stay as dead space before the first until the queue
 * empties, or until the dead space is at least as large as the records left, which are then moved
 * back behind the header. The header is written after the records it points at, so a process that
 * dies in the middle of a call leaves the queue as it was before the call or after it.
 */
class QueueFile @Throws(IOException::class) constructor(file: File) {

    class Element(val position: Int, val length: Int)

    /**
     * "rwd" writes each content change through to storage, which the header-last order depends on.
     */
    private val raf = RandomAccessFile(file, "rwd")
    private var count = 0

    /**
     * When the queue is empty, first and last are a zero-length element at HEADER_LENGTH.
     */
    var first = Element(HEADER_LENGTH, 0)
        private set
    private var last = first

    init {
        try {
            // A new or empty file gets a header for zero records, with both positions just after
            // the header.
            if (raf.length() == 0L) {
                writeHeader(0, HEADER_LENGTH, HEADER_LENGTH)
            } else {
                raf.seek(0)
                count = raf.readInt()
                val firstPosition = raf.readInt()
                val lastPosition = raf.readInt()
                // Only the count and the two record lengths are checked here; the records in
                // between are checked when read.
                if (count < 0) throw IOException("Corrupt queue file: count $count")
                if (count > 0) {
                    first = readElement(firstPosition)
                    last = readElement(lastPosition)
                }
            }
        } catch (e: IOException) {
            raf.close()
            throw e
        }
    }

    @Synchronized
    fun size(): Int = count

    /** Reads the header of the record that starts at [position]. */
    @Synchronized
    @Throws(IOException::class)
    fun readElement(position: Int): Element {
        raf.seek(position.toLong())
        val length = raf.readInt()
        // Long arithmetic keeps position plus length from overflowing Int. A 10-byte record at 12
        // needs the file to be at least 26 bytes long.
        if (length < 0 || position + 4L + length > raf.length()) {
            throw IOException("Corrupt queue file: record at $position")
        }
        return Element(position, length)
    }

    /** Records never wrap around the end of the file, so a position needs no wrapping. */
    fun wrapPosition(position: Int): Int = position

    @Synchronized
    @Throws(IOException::class)
    fun add(data: ByteArray) {
        // An empty queue starts again right after the header, where removing every record
        // truncated the file.
        val position = if (count == 0) HEADER_LENGTH else end()
        raf.seek(position.toLong())
        // The length and the bytes go out in one write, so 5 data bytes take 9 bytes on disk.
        raf.write(ByteBuffer.allocate(4 + data.size).putInt(data.size).put(data).array())
        val element = Element(position, data.size)
        // A crash before this header write leaves the new record unreferenced, and the count stays
        // the same.
        writeHeader(count + 1, if (count == 0) position else first.position, position)
        if (count == 0) first = element
        last = element
        count++
    }

    /**
     * Removes the [n] oldest records; ArrayIndexOutOfBoundsException when there are fewer.
     */
    @Synchronized
    @Throws(IOException::class)
    fun remove(n: Int) {
        if (n < 0 || n > count) throw ArrayIndexOutOfBoundsException("Cannot remove $n of $count records")
        if (n == 0) return
        if (n == count) {
            // The header goes first and the truncation after it, so a crash in between still reads
            // as empty.
            writeHeader(0, HEADER_LENGTH, HEADER_LENGTH)
            raf.setLength(HEADER_LENGTH.toLong())
            count = 0
            first = Element(HEADER_LENGTH, 0)
            last = first
            return
        }
        var element = first
        // Each record starts right after the previous one's 4-byte length and its bytes.
        repeat(n) { element = readElement(element.position + 4 + element.length) }
        // last stays the same, since records are only taken from the front.
        writeHeader(count - n, element.position, last.position)
        count -= n
        first = element
        compact()
    }

    @Synchronized
    @Throws(IOException::class)
    fun close() {
        raf.close()
    }

    /** Reads the bytes of one record. */
    inner class ElementInputStream(element: Element) : InputStream() {
        /**
         * Skips the 4-byte length.
         */
        private var position = element.position + 4
        private var remaining = element.length

        override fun read(): Int {
            if (remaining == 0) return -1
            // Seeks under the queue's lock, because every other call moves the same file pointer.
            synchronized(this@QueueFile) {
                raf.seek(position.toLong())
                position++
                remaining--
                return raf.read()
            }
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            // A zero-length read gives 0 even at the end of the record, as InputStream requires.
            if (len == 0) return 0
            if (remaining == 0) return -1
            val n = minOf(len, remaining)
            synchronized(this@QueueFile) {
                raf.seek(position.toLong())
                raf.readFully(b, off, n)
            }
            position += n
            remaining -= n
            return n
        }

        override fun available(): Int = remaining
    }

    private fun end(): Int = last.position + 4 + last.length

    /**
     * Moves the records left behind the header once the dead space before them is at least as
     * large as they are. The two ranges do not overlap then, so the old copy stays whole until the
     * header points at the new one.
     */
    private fun compact() {
        val dead = first.position - HEADER_LENGTH
        // Example: first at 112 and last ending at 200 give dead 100 and live 88, so the records
        // move.
        val live = end() - first.position
        // With dead below live the copy would overwrite records it has not read yet.
        if (dead < live) return
        val buffer = ByteArray(8192)
        var offset = 0
        while (offset < live) {
            val n = minOf(buffer.size, live - offset)
            raf.seek((first.position + offset).toLong())
            raf.readFully(buffer, 0, n)
            raf.seek((HEADER_LENGTH + offset).toLong())
            raf.write(buffer, 0, n)
            offset += n
        }
        // Every position shifts back by dead, so a last record at 180 moves to 80.
        writeHeader(count, HEADER_LENGTH, last.position - dead)
        // Cuts off the old copy that lay beyond the moved records.
        raf.setLength((HEADER_LENGTH + live).toLong())
        first = Element(HEADER_LENGTH, first.length)
        last = Element(last.position - dead, last.length)
    }

    private fun writeHeader(count: Int, firstPosition: Int, lastPosition: Int) {
        raf.seek(0)
        raf.write(ByteBuffer.allocate(HEADER_LENGTH).putInt(count).putInt(firstPosition).putInt(lastPosition).array())
    }

    private companion object {
        /**
         * Three 4-byte ints: the count, the first record's position and the last record's
         * position.
         */
        const val HEADER_LENGTH = 12
    }
}
