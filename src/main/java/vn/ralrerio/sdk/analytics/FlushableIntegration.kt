package vn.ralrerio.sdk.analytics

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import java.io.File
import java.io.IOException
import vn.ralrerio.sdk.MBF
import vn.ralrerio.sdk.analytics.integrations.BasePayload
import vn.ralrerio.sdk.analytics.integrations.IdentifyPayload
import vn.ralrerio.sdk.analytics.integrations.PayloadHandler
import vn.ralrerio.sdk.analytics.integrations.ScreenPayload
import vn.ralrerio.sdk.analytics.integrations.TrackPayload
import vn.ralrerio.sdk.internal.AnalyticsClient
import vn.ralrerio.sdk.internal.BatchDispatcher
import vn.ralrerio.sdk.internal.io.FileQueue
import vn.ralrerio.sdk.internal.io.InMemoryQueue
import vn.ralrerio.sdk.internal.io.PayloadQueue

/**
 * Keeps analytics payloads in a queue on disk and uploads them in one batch through
 * BatchDispatcher's uploader once FLUSH_QUEUE_SIZE are queued, or at once on performFlush. Disk and
 * network work run on one background thread shared by every instance, in call order.
 */
class FlushableIntegration<T> private constructor(
    private val context: Context,
    private val writeKey: String,
    private val batchEndpoint: String,
    private val tag: String
) : PayloadHandler<T>() {

    /**
     * Messages run one at a time on the shared thread, so an enqueue always finishes before a
     * flush sent after it.
     */
    private val handler = Handler(thread.looper) { msg ->
        when (msg.what) {
            REQUEST_ENQUEUE -> enqueue(msg.obj as BasePayload)
            REQUEST_FLUSH -> flush()
            else -> throw AssertionError("Unknown dispatcher message ${msg.what}")
        }
        // Returning true marks the message as handled.
        true
    }

    override fun onIdentify(identify: IdentifyPayload) {
        dispatchEnqueue(identify)
    }

    override fun onTrack(track: TrackPayload) {
        dispatchEnqueue(track)
    }

    override fun onScreen(screen: ScreenPayload) {
        dispatchEnqueue(screen)
    }

    override fun performFlush() {
        // Queued behind earlier enqueue messages, so the flush includes every payload handed in
        // before it.
        handler.sendMessage(handler.obtainMessage(REQUEST_FLUSH))
    }

    private fun dispatchEnqueue(payload: BasePayload) {
        handler.sendMessage(handler.obtainMessage(REQUEST_ENQUEUE, payload))
    }

    private fun enqueue(payload: BasePayload) {
        // Looked up on each call; the same file always gives the same queue object.
        val payloadQueue = queueFor(context, tag)
        // If the queue has reached its capacity, drop the oldest payload before enqueueing.
        if (payloadQueue.size() >= BatchDispatcher.MAX_QUEUE_SIZE) {
            try {
                payloadQueue.remove(1)
            } catch (ignored: IOException) {
                // If the oldest payload cannot be removed, the new payload is not queued.
                return
            }
        }
        try {
            payloadQueue.add(BatchDispatcher.serialize(payload))
        } catch (e: IOException) {
            MBF.error(e, "performEnqueue error")
            // A payload that cannot be serialized or written is dropped after it is logged.
            return
        }
        // Flushes once this add brings the queue to FLUSH_QUEUE_SIZE or more.
        if (payloadQueue.size() >= BatchDispatcher.FLUSH_QUEUE_SIZE) {
            flush()
        }
    }

    /**
     * A failed upload leaves the payloads queued for the next flush.
     */
    private fun flush() {
        val payloadQueue = queueFor(context, tag)
        // An empty queue makes no upload.
        if (payloadQueue.size() > 0) {
            BatchDispatcher.FACTORY.getInstance(context).upload(payloadQueue, writeKey, batchEndpoint, null)
        }
    }

    companion object {
        private const val REQUEST_FLUSH = 1
        private const val REQUEST_ENQUEUE = 2

        /**
         * Created on first use and shared by every instance; nothing in this class stops it.
         */
        private val thread: HandlerThread by lazy {
            HandlerThread("Ralrerio-FlushableIntegration", Process.THREAD_PRIORITY_BACKGROUND).apply { start() }
        }

        /**
         * Open queues by file. Each file is opened once, so a client made by a later setup shares
         * the queue of the one before; only the background thread touches this map.
         */
        private val queues = HashMap<File, PayloadQueue>()

        private fun queueFor(context: Context, name: String): PayloadQueue {
            val dir = context.getDir("aiactiv-disk-queue", Context.MODE_PRIVATE)
            // Keyed by File, so instances with the same tag share one queue.
            return queues.getOrPut(File(dir, name)) {
                try {
                    FileQueue(BatchDispatcher.openQueueFile(dir, name))
                } catch (e: IOException) {
                    // If the disk queue cannot be opened, payloads are held only in memory and
                    // are lost when the process ends.
                    InMemoryQueue()
                }
            }
        }

        val FACTORY: PayloadHandler.Factory = object : PayloadHandler.Factory {
            override fun create(analyticsClient: AnalyticsClient): PayloadHandler<*> {
                // Void because this handler has no type of its own to carry.
                return FlushableIntegration<Void>(
                    analyticsClient.context,
                    analyticsClient.writeKey,
                    analyticsClient.batchEndpoint,
                    analyticsClient.tag
                )
            }

            // The name this integration is registered under.
            override fun key(): String {
                return "Ralrerio"
            }
        }
    }
}
