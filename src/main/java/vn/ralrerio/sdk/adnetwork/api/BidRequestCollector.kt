/*
 * Sends one shared bid request to each endpoint it receives and passes the outcome downstream. For
 * each Endpoint, emit may first tag the request's first impression, then serializes the request
 * with the api's Gson and POSTs it over HTTPS. It maps the status and body to an ApiResponse, logs
 * a bid-request event through the dispatcher, and emits the endpoint id paired with that response
 * to the wrapped collector.
 */
package vn.ralrerio.sdk.adnetwork.api

import android.net.Uri
import com.google.gson.Gson
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import javax.net.ssl.HttpsURLConnection
import kotlin.io.readText
import kotlinx.coroutines.flow.FlowCollector
import vn.ralrerio.sdk.MBF
import vn.ralrerio.sdk.adnetwork.models.bid.BidBatchType
import vn.ralrerio.sdk.adnetwork.models.bid.Impression
import vn.ralrerio.sdk.adnetwork.models.bid.PreBid
import vn.ralrerio.sdk.adnetwork.models.container.Container
import vn.ralrerio.sdk.internal.BatchDispatcher
import vn.ralrerio.sdk.internal.network.HttpConnector
import vn.ralrerio.sdk.internal.network.NetworkError
import vn.ralrerio.sdk.internal.network.ApiResponse
import vn.ralrerio.sdk.internal.network.NetworkStatus

internal class BidRequestCollector(private val collector: FlowCollector<Pair<String, ApiResponse<BidResponse?>>>,
    private val api: AdNetworkApi,
    private val request: BidRequest,
    private val container: Container,
    private val inventoryId: Int,
    private val dispatcher: BatchDispatcher,
    private val anonymousId: String?
) : FlowCollector<Endpoint> {
    override suspend fun emit(value: Endpoint) {
        val url = Uri.parse(value.url).buildUpon()
            .build()
        // Core endpoints get the pre-bid extension on the first impression
        if (value.type == "core") {
            val containerId = container.id
            // The request is changed in place, so once a core endpoint tags it, later endpoints in
            // the same flow also send the extension. A null impressions list skips tagging, but an
            // empty one makes first() throw.
            request.impressions?.first()?.apply {
                // Replaces any extension the impression already had.
                extension = Impression.Extension().apply {
                    preBid = PreBid()
                    aicactusAds = Impression.Extension.AiCactusAd().let {
                        it.containerId = containerId
                        it.inventoryId = inventoryId
                        it.headerBids = emptyList()
                        it
                    }
                }
            }
        }
        // Serialized after tagging so that core endpoints send the pre-bid extension.
        val body = api.gson.toJson(request)
        val bodyBytes = body.toByteArray(Charsets.UTF_8)
        val headers = emptyMap<String, String>()

        var conn: HttpsURLConnection? = null
        // This outer catch only covers IOExceptions from opening, connecting and writing. Other
        // exceptions thrown there propagate, though the finally block still disconnects.
        val result: ApiResponse<BidResponse?> = try {
            // The length passed is the UTF-8 byte count, which differs from the string length when
            // the body has multi-byte characters.
            conn = api.networkClient.openPostConnection(url, bodyBytes.size)
            HttpConnector.applyRequestHeaders(conn, headers)
            conn.connect()
            val os: OutputStream = conn.outputStream
            os.write(bodyBytes)
            os.flush()
            val status = conn.responseCode
            try {
                val stream = HttpConnector.readResponseStream(conn)
                val content = InputStreamReader(stream).readText()
                val gson = Gson()

                // Status mapping, for example: 404 gives an error built by NetworkError.create
                // from the body, 503 gives SERVER_ERROR, 200 is parsed, and 204 gives a "No
                // Content" error.
                when {
                    status in 400..499 -> {
                        ApiResponse.ofError<BidResponse>(NetworkStatus.INTERNAL_ERROR, NetworkError.create(status, content))
                    }
                    status in 500..599 -> {
                        ApiResponse.ofError<BidResponse>(NetworkStatus.SERVER_ERROR, NetworkError(status, "Server Internal Error", NetworkError.ErrorCode.NOT_DEFINED))
                    }

                    // Any other status but 204 is parsed as a bid response.
                    status != 204 -> {
                        // Gson returns null for empty content, which gives a success with null
                        // data that BidResponseCollector later drops.
                        ApiResponse.createAsSuccess(gson.fromJson(content, BidResponse::class.java))
                    }
                    else -> {
                        ApiResponse.ofError<BidResponse>(NetworkStatus.SERVER_ERROR, NetworkError(status, "No Content", NetworkError.ErrorCode.NOT_DEFINED))
                    }
                }
            } catch (e: Exception) {
                // Covers reading and parsing. A malformed JSON body is not an IOException, so it
                // ends up as INTERNAL_ERROR with status -1.
                MBF.error(e, "getServiceResponse error")
                if(e is IOException) {
                    ApiResponse.ofError<BidResponse>(
                        NetworkStatus.NETWORK_ERROR, NetworkError(e))
                } else {
                    ApiResponse.ofError<BidResponse>(NetworkStatus.INTERNAL_ERROR,
                        NetworkError(-1, "Internal Server Error", NetworkError.ErrorCode.NOT_DEFINED))
                }
            }
        } catch (e: IOException) {
            ApiResponse.ofError<BidResponse>(NetworkStatus.NETWORK_ERROR, NetworkError(-1, e.toString(), NetworkError.ErrorCode.NOT_DEFINED))
        } finally {
            // Runs on every path, including when an exception escapes this method.
            conn?.disconnect()
        }
        // Logged after the request whether it succeeded or failed. It throws when anonymousId is
        // null.
        dispatcher.trackAdEvent(BidBatchType.BID_REQUEST, anonymousId!!, api.gson.toJson(mapOf("id" to request.id, "imp" to request.impressions)))
        // Failures are emitted too, so the downstream collector sees one pair per endpoint unless
        // tracking threw first.
        collector.emit(Pair(value.id, result))
    }
}
