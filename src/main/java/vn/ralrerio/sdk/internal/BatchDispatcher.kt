/*
 * Queues tracked ad events on a background handler thread and uploads them to an HTTPS endpoint as
 * gzip-compressed JSON batches sent by POST. start must run first: it opens a disk-backed queue,
 * falls back to an in-memory one if the file cannot be opened, and starts the thread. trackAdEvent
 * posts each payload to the handler, which serializes and appends it, evicts the oldest entry at
 * 1000, and uploads once 20 are queued. upload then keeps or removes the sent payloads according
 * to the response, and repeats while entries remain. queueLock serializes eviction and uploads.
 */
package vn.ralrerio.sdk.internal

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.Process
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.util.UUID
import java.util.zip.GZIPOutputStream
import javax.net.ssl.HttpsURLConnection
import vn.ralrerio.sdk.MBF
import vn.ralrerio.sdk.adnetwork.models.bid.BidBatchType
import vn.ralrerio.sdk.analytics.AnalyticsContext
import vn.ralrerio.sdk.analytics.integrations.BasePayload
import vn.ralrerio.sdk.analytics.integrations.TrackPayload
import vn.ralrerio.sdk.extension.isTelevision
import vn.ralrerio.sdk.internal.helper.SingletonHolder
import vn.ralrerio.sdk.internal.io.FileQueue
import vn.ralrerio.sdk.internal.io.InMemoryQueue
import vn.ralrerio.sdk.internal.io.JsonBatchWriter
import vn.ralrerio.sdk.internal.io.PayloadQueue
import vn.ralrerio.sdk.internal.io.QueueFile
import vn.ralrerio.sdk.internal.network.HttpConnector
import vn.ralrerio.sdk.internal.network.NetworkError
import vn.ralrerio.sdk.internal.network.ApiResponse
import vn.ralrerio.sdk.internal.network.NetworkStatus

@SuppressLint("StaticFieldLeak")
class BatchDispatcher(private val context: Context) {

    /**
     * All enqueue and flush work runs on this one thread, so messages are handled in the order
     * they are posted.
     */
    private val dispatcherThread = HandlerThread("Aiactiv-BatchDispatcher", Process.THREAD_PRIORITY_BACKGROUND)
    private val networkClient = HttpConnector.getInstance(context)
    /**
     * Monitor shared by eviction, flushing and the recursive upload; JVM monitors are reentrant,
     * so the nested synchronized in upload does not deadlock.
     */
    private val queueLock = Any()

    private lateinit var writeKey: String
    private lateinit var endpoint: String
    private lateinit var analyticsContext: AnalyticsContext
    private lateinit var payloadQueue: PayloadQueue
    private lateinit var handler: DispatcherHandler

    /**
     * The queue is reopened on every call, but the thread and handler are created only once; a
     * second call keeps the existing handler.
     */
    fun start(writeKey: String, endpoint: String, analyticsContext: AnalyticsContext) {
        this.writeKey = writeKey
        this.endpoint = endpoint
        this.analyticsContext = analyticsContext

        try {
            payloadQueue = FileQueue(
                openQueueFile(
                    context.getDir("aiactiv-disk-queue", Context.MODE_PRIVATE),
                    "$writeKey-adnetwork"
                )
            )
        } catch (e: IOException) {
            // Payloads queued here are not written to disk.
            payloadQueue = InMemoryQueue()
        }

        if (dispatcherThread.isAlive) return
        dispatcherThread.start()
        handler = DispatcherHandler(dispatcherThread.looper, this)
    }

    /**
     * Throws if start has not run, because handler is still uninitialized.
     */
    fun trackAdEvent(type: BidBatchType, anonymousId: String, adData: String) {
        val builder = TrackPayload.Builder()
            .anonymousId(anonymousId)
            .messageId(UUID.randomUUID().toString())
            .context(analyticsContext)
            .event(type.value())
            .properties(JsonUtils.getValueMap(adData))
        // The payload is only posted here; serialization and queueing happen later on the
        // dispatcher thread.
        handler.sendMessage(handler.obtainMessage(REQUEST_ENQUEUE, builder.build()))
    }

    private fun enqueue(payload: BasePayload) {
        // If the queue has reached its capacity, drop the oldest payload before enqueueing.
        if (payloadQueue.size() >= MAX_QUEUE_SIZE) {
            // The size is checked again under the lock so that an upload running at the same time
            // cannot change it between the check and the removal.
            synchronized(queueLock) {
                if (payloadQueue.size() >= MAX_QUEUE_SIZE) {
                    try {
                        // Evicts one entry, the oldest, so the queue stays at 1000; if the removal
                        // fails, the new payload is dropped instead.
                        payloadQueue.remove(1)
                    } catch (ignored: IOException) {
                        return
                    }
                }
            }
        }
        try {
            // The userId key is stripped from every payload before it is stored.
            payload.remove("userId")

            // serialize throws for an empty result or one over 32000 bytes; such a payload is
            // logged and discarded, not queued.
            payloadQueue.add(serialize(payload))
        } catch (e: IOException) {
            MBF.error(e, "performEnqueue error")
            return
        }

        val queueSize = payloadQueue.size()
        MBF.debug("$queueSize elements in the queue. $FLUSH_QUEUE_SIZE")
        // Flushes on reaching 20: with 19 entries queued, adding the 20th triggers an upload.
        if (payloadQueue.size() >= FLUSH_QUEUE_SIZE) {
            flushIfNeeded()
        }
    }

    private fun flushIfNeeded() {
        val queueSize = payloadQueue.size()
        if (queueSize > 0) {
            synchronized(queueLock) {
                upload(payloadQueue, writeKey, endpoint, "adNetwork")
            }
        }
    }

    /**
     * Runs under queueLock and may call itself again, sending at most MAX_BATCH_SIZE bytes per
     * request.
     */
    internal fun upload(queue: PayloadQueue, writeKey: String, endpoint: String, typeSDK: String?) {
        var urlConnection: HttpsURLConnection? = null
        try {
            val uri = UriFactory.create(endpoint)
            urlConnection = networkClient.openConnection(uri, HttpConnector.HttpMethod.POST, emptyMap())
            // This header always ends in @android; the television check below changes only the
            // value written into the request body.
            urlConnection.setRequestProperty("Authorization", "$writeKey@android")
            urlConnection.setRequestProperty("Content-Encoding", "gzip")
            urlConnection.setChunkedStreamingMode(0)
            urlConnection.doOutput = true
            urlConnection.connect()

            val stream = GZIPOutputStream(urlConnection.getOutputStream())
            val authHeader = if (context.isTelevision()) "$writeKey@androidtv" else "$writeKey@android"
            val writer: JsonBatchWriter = JsonBatchWriter(authHeader, stream).beginRequest(typeSDK).beginBatch()
            val payloadWriter = PayloadWriter(writer)
            // PayloadWriter counts the payloads it emits, so batchSize is exactly the number sent
            // in this request.
            queue.forEach(payloadWriter)
            // Closing the writer finishes the gzip stream; the response is read only after the
            // whole body is written.
            writer.endBatch().endRequest().close()
            val batchSize = payloadWriter.payloadCount

            /* get result */
            var networkResult: ApiResponse<String?>
            // An IOException here skips the inner catch, and the outer catch logs it, so the queue
            // is left unchanged.
            val statusCode = urlConnection.responseCode

            try {
                val inputStream: InputStream = HttpConnector.readResponseStream(urlConnection)
                val content = InputStreamReader(inputStream).readText()
                // Any status not listed here counts as success, and the sent payloads are removed.
                // Only a 400 drops them; every other 4xx or 5xx keeps them for a later upload.
                networkResult = when (statusCode) {
                    HttpURLConnection.HTTP_BAD_REQUEST -> {
                        ApiResponse.ofError(
                            NetworkStatus.INTERNAL_ERROR,
                            NetworkError.create(statusCode, content)
                        )
                    }
                    HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                        ApiResponse.ofError(
                            NetworkStatus.SERVER_ERROR,
                            NetworkError.create(statusCode, "Server Internal Error")
                        )
                    }
                    in HttpURLConnection.HTTP_UNAUTHORIZED..599 -> {
                        ApiResponse.ofError(NetworkStatus.SERVER_ERROR, NetworkError.create(statusCode, content))
                    }
                    // A 204 is treated as a server error here, so its payloads stay queued.
                    HttpURLConnection.HTTP_NO_CONTENT -> {
                        ApiResponse.ofError(
                            NetworkStatus.SERVER_ERROR,
                            NetworkError.create(statusCode, "No Content")
                        )
                    }
                    else -> {
                        ApiResponse.createAsSuccess(content)
                    }
                }
            } catch (e: Exception) {
                MBF.error(e, "getServiceResponse error")
                // An IOException while reading the response keeps the payloads; any other
                // exception marks an internal error, which removes them.
                if (e is IOException) {
                    networkResult = ApiResponse.ofError<String>(
                        NetworkStatus.NETWORK_ERROR, NetworkError(e)
                    )
                } else {
                    networkResult = ApiResponse.ofError<String>(
                        NetworkStatus.INTERNAL_ERROR,
                        NetworkError("Internal Server Error")
                    )
                }
            }

            if (networkResult.isSuccess) {
                // Example: 50 queued payloads of 30000 bytes each give a batch of 15 (450000
                // bytes; a 16th would make 480000, over 475000). The 15 are removed and the
                // remaining 35 are uploaded next.
                queue.remove(batchSize)
                if (queue.size() > 0) {
                    synchronized(queueLock) {
                        upload(queue, writeKey, endpoint, typeSDK)
                    }
                }
            } else if (networkResult.isNetworkError) {
                MBF.debug("Error while uploading payloads.")
            } else if (networkResult.isServerError) {
                MBF.debug("Server is temporarily unavailable.")
            } else if (networkResult.isInternalError) {
                // A 400 or a non-IO read failure discards the batch, so a rejected payload is not
                // sent again and again.
                queue.remove(batchSize)
            }

            // Reached only on the normal path; both catch blocks disconnect on their own.
            urlConnection.disconnect()
        } catch (e: IOException) {
            MBF.debug("Error while uploading payloads. $e")
            urlConnection?.disconnect()
        } catch (th: Throwable) {
            urlConnection?.disconnect()
            // Non-IO failures propagate to the dispatcher thread after the connection is closed.
            throw th
        }
    }

    internal class DispatcherHandler(looper: Looper, private val dispatcher: BatchDispatcher) :
        Handler(looper) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                REQUEST_FLUSH -> dispatcher.flushIfNeeded()
                // REQUEST_ENQUEUE must carry a BasePayload; an unknown message code throws on the
                // dispatcher thread.
                REQUEST_ENQUEUE -> dispatcher.enqueue(msg.obj as BasePayload)
                else -> throw AssertionError("Unknown dispatcher message ${msg.what}")
            }
        }
    }

    internal class PayloadWriter(private val writer: JsonBatchWriter) :
        PayloadQueue.ElementCallback {
        var payloadCount = 0
            private set
        /**
         * Running total of payload bytes already written into this request.
         */
        private var byteCount = 0

        override fun read(inputStream: InputStream, size: Int): Boolean {
            val newByteCount = byteCount + size
            // If this payload puts us over the request size, we can't read any more, bail.
            if (newByteCount > MAX_BATCH_SIZE) return false
            byteCount = newByteCount
            val buffer = ByteArray(size)
            inputStream.read(buffer, 0, size)
            // Queued bytes are decoded as UTF-8 and trimmed before being added to the batch.
            val payload = String(buffer, Charsets.UTF_8).trim()
            writer.emitPayload(payload)
            ++payloadCount
            return true
        }
    }

    internal class BatchDispatcherFactory :
        SingletonHolder<BatchDispatcher, Context>(::BatchDispatcher)

    companion object {
        internal val FACTORY = BatchDispatcherFactory()
        /**
         * Per-payload limit enforced by serialize.
         */
        const val MAX_PAYLOAD_SIZE_IN_BYTES = 32000 // 32KB
        /**
         * Per-request byte limit enforced by PayloadWriter.
         */
        const val MAX_BATCH_SIZE = 475000 // 475KB
        /**
         * Queue capacity, counted in payloads; enqueue evicts the oldest entry at this size.
         */
        const val MAX_QUEUE_SIZE = 1000
        /**
         * Queue length at which enqueue starts an upload.
         */
        const val FLUSH_QUEUE_SIZE = 20
        const val REQUEST_FLUSH = 1
        const val REQUEST_ENQUEUE = 2

        /**
         * The payload as queued: its JSON bytes.
         */
        @Throws(IOException::class)
        internal fun serialize(payload: BasePayload): ByteArray {
            val buffer = ByteArrayOutputStream()
            val writer = OutputStreamWriter(buffer)
            JsonUtils.write(payload, writer)
            val serializedPayload = buffer.toByteArray()

            // Example: a 32001-byte result fails this check and throws, and enqueue catches and
            // logs it.
            if (serializedPayload.isEmpty() || serializedPayload.size > MAX_PAYLOAD_SIZE_IN_BYTES) {
                throw IOException("Could not serialize payload $payload")
            }
            return serializedPayload
        }

        @Throws(IOException::class)
        internal fun openQueueFile(parent: File?, name: String): QueueFile {
            PermissionChecker.ensureDirectory(parent)
            val file = File(parent, name)
            try {
                return QueueFile(file)
            } catch (e: IOException) {
                // Handle corrupt or affected by a bug file, remove it, and create a new one.
                if (!file.delete()) {
                    throw IOException("Could not create queue file $name in $parent")
                }
                return QueueFile(file)
            }
        }
    }
}
