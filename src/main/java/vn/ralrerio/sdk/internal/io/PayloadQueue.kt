package vn.ralrerio.sdk.internal.io

import java.io.InputStream

/** A first-in-first-out queue of serialized payloads. */
abstract class PayloadQueue {

    abstract fun size(): Int

    /** Removes the [count] oldest payloads. */
    abstract fun remove(count: Int)

    /**
     * Adds data as the newest payload; an empty array is still one payload.
     */
    abstract fun add(data: ByteArray)

    /** Hands each payload to [visitor], oldest first, until it returns false. */
    abstract fun forEach(visitor: ElementCallback)

    /**
     * Does nothing here; a subclass that holds resources overrides it.
     */
    open fun close() {}

    interface ElementCallback {
        /**
         * Reads one payload of [size] bytes from [inputStream]; returning false stops the walk.
         */
        fun read(inputStream: InputStream, size: Int): Boolean
    }
}
