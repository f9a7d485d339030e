/*
 * Runs an ad auction for one inventory and checks ad views over HTTP. requestBid rejects a capped
 * client, a missing container or inventory, or a format mismatch. It then fills the banner or
 * video impression of the given BidRequest from the inventory metadata and sends the request to
 * the core endpoint and each platform that has a URL, collecting responses for at most 2500 ms.
 * Bids below the floor price are dropped, the rest are sorted, and the first one with markup is
 * tracked and returned; otherwise passback markup or a tracked no-content error is returned.
 * buildBidRequest produces the single-impression request that requestBid reads through
 * impressions!!.first().
 */
package vn.ralrerio.sdk.adnetwork.api

import android.content.Context
import com.google.gson.GsonBuilder
import java.io.IOException
import java.io.InputStreamReader
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.withTimeoutOrNull
import vn.ralrerio.sdk.MBF
import vn.ralrerio.sdk.adnetwork.ads.AdRequest
import vn.ralrerio.sdk.adnetwork.ads.AdSize
import vn.ralrerio.sdk.adnetwork.ads.AdType
import vn.ralrerio.sdk.adnetwork.models.bid.ApplicationInfo
import vn.ralrerio.sdk.adnetwork.models.bid.Bid
import vn.ralrerio.sdk.adnetwork.models.bid.BidBatchType
import vn.ralrerio.sdk.adnetwork.models.bid.Device
import vn.ralrerio.sdk.adnetwork.models.bid.Format
import vn.ralrerio.sdk.adnetwork.models.bid.Impression
import vn.ralrerio.sdk.adnetwork.models.bid.User
import vn.ralrerio.sdk.analytics.Traits
import vn.ralrerio.sdk.internal.BatchDispatcher
import vn.ralrerio.sdk.internal.CappingChecker
import vn.ralrerio.sdk.internal.UriFactory
import vn.ralrerio.sdk.internal.helper.GsonExclusionStrategy
import vn.ralrerio.sdk.internal.helper.SingletonHolder
import vn.ralrerio.sdk.internal.network.ApiResponse
import vn.ralrerio.sdk.internal.network.HttpConnector
import vn.ralrerio.sdk.internal.network.NetworkError
import vn.ralrerio.sdk.internal.network.NetworkStatus

/**
 * Keeps the Context for looking up the capping checker, MBF, the batch dispatcher and device info;
 * a shared instance comes from the companion SingletonHolder.
 */
class AdNetworkApi(private val context: Context) {

    internal val networkClient = HttpConnector.getInstance(context)
    /**
     * Serializes the bid-winner and bid-error maps sent to the batch dispatcher.
     */
    internal val gson = GsonBuilder().setExclusionStrategies(GsonExclusionStrategy()).create()

    /**
     * Fills in and mutates bidRequest, and writes URLs into the inventory platforms; each early
     * exit returns ApiResult.Error before any network call is made.
     */
    suspend fun requestBid(
        inventoryId: Int,
        adType: AdType,
        adSize: AdSize?,
        bidRequest: BidRequest
    ): ApiResult<Bid> {
        val capChecker = CappingChecker.FACTORY.getInstance(context)
        if (capChecker.isCapped()) {
            return ApiResult.Error(NetworkError("Client is in blacklist"))
        }
        val mbf = MBF.getInstance(context)
        val container = mbf.getAdNetworkContainer()
            ?: return ApiResult.Error(NetworkError("Not found container"))
        val core = container.core
        val inventory = container.inventories.firstOrNull { it.id == inventoryId }
            ?: return ApiResult.Error(NetworkError("Couldn't find any inventory"))
        // An inventory with a null format accepts every ad type.
        if (inventory.format != null && inventory.format != adType.format) {
            return ApiResult.Error(NetworkError("Inventory not support this format: ${adType.format}"))
        }
        val itemMetadata = inventory.metadata
        if (adType == AdType.BANNER) {
            // Throws if impressions is null or empty, so the request needs at least one
            // impression.
            val impression = bidRequest.impressions!!.first()
            // Request Dynamic Size
            if (adSize?.width == 0 || adSize?.height == 0) {
                // A width or height of zero requests dynamic size, with one Format per inventory
                // sizeFormat entry; for example, entries 320x50 and 300x250 give two formats, and
                // a null sizeFormat gives an empty array. A null adSize compares unequal to 0 and
                // takes the fixed-size branch.
                impression.banner?.apply {
                    val sizeFormat = inventory.sizeFormat
                    formats = Array(sizeFormat?.size ?: 0) { i ->
                        Format().apply {
                            width = sizeFormat!![i].width
                            height = sizeFormat[i].height
                        }
                    }
                }
            } else {
                impression.banner?.apply {
                    // Each dimension falls back to the inventory metadata on its own when adSize
                    // is null.
                    width = adSize?.width ?: itemMetadata.width
                    height = adSize?.height ?: itemMetadata.height
                }
            }
        }
        if (adType == AdType.VIDEO) {
            bidRequest.impressions!!.first().video?.apply {
                width = adSize?.width ?: itemMetadata.width
                height = adSize?.height ?: itemMetadata.height
                // With no mimes in the metadata, the video impression advertises only mp4.
                mimes = itemMetadata.mines ?: listOf(
                    "video/mp4"
                )
                linearity = itemMetadata.linearity
                skip = itemMetadata.skip
                skipMin = itemMetadata.skipMin
                skipAfter = itemMetadata.skipAfter
                startDelay = itemMetadata.startDelay
                minBitrate = itemMetadata.minBitrate
                maxBitrate = itemMetadata.maxBitrate
                minDuration = itemMetadata.minDuration
                maxDuration = itemMetadata.maxDuration
                protocols = itemMetadata.protocols
                loop = itemMetadata.loop
            }
        }

        // This writes the matching container platform URL into each inventory platform in place. A
        // platform with no match in the container gets a null url, and no endpoint below.
        val platforms = inventory.platforms?.map { item ->
            item.url = container.platforms?.firstOrNull {
                it.id == item.id
            }?.url
            return@map item
        }

        // The core endpoint always comes first; each platform with a URL is appended after it.
        var endpoints = arrayOf(Endpoint(core.url))
        platforms?.forEach { platform ->
            // plus returns a new array, so it is assigned back to endpoints
            platform.url?.let { endpoints = endpoints.plus(Endpoint(platform.id, it, "dsp", platform.directDeal > 0)) }
        }

        // Throws if the container has no configurationID; the anonymous id set on the user is the
        // same one passed to every tracking call below.
        val anonymousId = Traits.TraitsBuilder(context, container.configurationID!!)
            .build()?.anonymousId()
        bidRequest.user?.id = anonymousId

        val batchDispatcher = BatchDispatcher.FACTORY.getInstance(context)
        // The flow receives the endpoints as a flow, together with this API, so it can reach
        // networkClient and gson while sending each request.
        val bidRequestFlow = BidRequestFlow(
            endpoints.asFlow(),
            this,
            bidRequest,
            container,
            inventoryId,
            batchDispatcher,
            anonymousId
        )
        // Each response is paired with the id of the endpoint that produced it. The list lives
        // outside the timeout block, so responses gathered before cancellation are kept.
        val bidResponses = mutableListOf<Pair<String, BidResponse>>()
        val collectResponses: suspend () -> Unit = { bidRequestFlow.collectBidResponses(
            bidResponses,
            batchDispatcher,
            anonymousId,
            this
        ) }
        // The whole bid collection is capped at 2500 ms. On timeout withTimeoutOrNull returns null
        // instead of throwing, so the code below works with whatever responses reached
        // bidResponses before the cutoff, possibly none.
        withTimeoutOrNull(2500L) {
            collectResponses()
        }
        val flatten = mutableListOf<Pair<String, Bid>>()
        // Only the first endpoint flagged as a direct deal counts, which is a platform whose
        // directDeal is above zero.
        val directDeal = endpoints.firstOrNull { it.directDeal }
        val responses = if (directDeal != null) {
            // When an endpoint is marked direct deal, only that endpoint's response is used and
            // all others are ignored. If that endpoint had no bid response within the timeout,
            // there is none to use.
            listOfNotNull(bidResponses.firstOrNull { it.first == directDeal.id })
        } else {
            bidResponses
        }
        // Each bid keeps its endpoint id so the winner's platform can be found later; a response
        // with null seatBids adds nothing.
        for ((dspName, bidResponse) in responses) {
            for (seatBid in bidResponse.seatBids ?: emptyList()) {
                for (bid in seatBid.bids) {
                    flatten.add(Pair(dspName, bid))
                }
            }
        }
        val floorPrice = inventory.floorPrice
        // The floor is inclusive: with a floor of 1.0, a 1.0 bid stays and a 0.99 bid is dropped;
        // no bids left leads to the passback or error path.
        val filteredBids = flatten.filter { (_, bid) ->
            bid.price >= floorPrice
        }.toMutableList()
        if(filteredBids.size > 1) {
            // The first element after sorting with PairBidComparator is taken as the winner.
            filteredBids.sortWith(PairBidComparator())
        }
        val highestBid = filteredBids.firstOrNull()
        // Only that first bid is checked; if its adm is null, the passback or error path runs even
        // when later bids carry markup.
        return if (highestBid?.second?.adm != null) {
            val (dspName, bid) = highestBid
            // track bid winner
            val platform = platforms?.firstOrNull { it.id == dspName }
            val map = mapOf(
                "id" to bid.id,
                "imp_id" to bid.impId,
                "price" to bid.price,
                "adm" to bid.adm,
                "dsp_id" to platform?.id,
                "dsp_name" to platform?.name,
                "is_header_bidding" to (platform != null && platform.headerBidding == 1),
                "container_id" to container.configurationID,
                "inventory_id" to inventory.id
            )
            batchDispatcher.trackAdEvent(BidBatchType.BID_WINNER, anonymousId!!, gson.toJson(map))
            // The winning bid carries the request id back to the caller.
            bid.requestId = bidRequest.id
            ApiResult.Success(bid)
        } else {
            // A non-empty passback returns a synthetic bid with random ids and the passback
            // markup, and no bid error is tracked in that case.
            val passBack = inventory.metadata.passBack
            if (!passBack.isNullOrEmpty()) {
                return ApiResult.Success(
                    Bid(UUID.randomUUID().toString(), UUID.randomUUID().toString()).apply {
                        adm = passBack
                        requestId = bidRequest.id
                    }
                )
            }
            // track bid error
            val map = mapOf(
                "bid_request_id" to bidRequest.id,
                "error_code" to "04-NO_CONTENT",
                "error_reason" to "no adm or no src or src no url to request ad"
            )
            // Tracked only when there is no winner with markup and no passback.
            batchDispatcher.trackAdEvent(BidBatchType.BID_ERROR, anonymousId!!, gson.toJson(map))
            ApiResult.Error(NetworkError("No available ads"))
        }
    }

    /**
     * Makes a synchronous GET and reduces the outcome to a yes or no: the body is read but
     * discarded, and any success gives "OK".
     */
    fun checkViewAd(url: String): ApiResult<String> {
        val uri = UriFactory.create(url)
        // The same empty header map is used to build the URI and to set the request headers.
        val headers = emptyMap<String, String>()
        val connectionUri = UriFactory.create(uri, headers)
        var connection: HttpsURLConnection? = null
        val result = try {
            connection = networkClient.openGetConnection(connectionUri)
            HttpConnector.applyRequestHeaders(connection, headers)
            connection.connect()

            val statusCode = connection.responseCode
            // This inner try covers reading and classifying the body; the outer catch handles
            // IOExceptions from opening, connecting or reading the status code.
            try {
                val data = InputStreamReader(HttpConnector.readResponseStream(connection)).readText()

                // The status checks run in order. A 4xx is a client-side error parsed from the body,
                // a 5xx is a server error, and 204 reaches the else branch. Every other code counts
                // as success.
                when {
                    statusCode in 400..499
                    -> ApiResponse.ofError<String>(
                        NetworkStatus.INTERNAL_ERROR,
                        NetworkError.create(statusCode, data)
                    )

                    statusCode in 500..599 -> ApiResponse.ofError<String>(
                        NetworkStatus.SERVER_ERROR,
                        NetworkError(
                            statusCode,
                            "Server Internal Error",
                            NetworkError.ErrorCode.NOT_DEFINED
                        )
                    )

                    statusCode != 204 -> {
                        ApiResponse.createAsSuccess(data)
                    }

                    else
                    -> ApiResponse.ofError<String>(
                        NetworkStatus.SERVER_ERROR,
                        NetworkError(statusCode, "No Content", NetworkError.ErrorCode.NOT_DEFINED)
                    )
                }
            } catch (e: Exception) {
                // An IOException while reading becomes a network error; any other exception
                // becomes an internal error with code -1.
                MBF.error(e, "getServiceResponse error")
                if (e is IOException) {
                    ApiResponse.ofError<String>(NetworkStatus.NETWORK_ERROR, NetworkError(e))
                } else {
                    ApiResponse.ofError<String>(
                        NetworkStatus.INTERNAL_ERROR,
                        NetworkError(
                            -1,
                            "Internal Server Error",
                            NetworkError.ErrorCode.NOT_DEFINED
                        )
                    )
                }
            }
        } catch (e: IOException) {
            ApiResponse.ofError<String>(
                NetworkStatus.NETWORK_ERROR,
                NetworkError(-1, e.toString(), NetworkError.ErrorCode.NOT_DEFINED)
            )
        } finally {
            // Runs on every path; connection is still null if opening the connection threw.
            connection?.disconnect()
        }
        // All error detail is dropped here, so callers get the same generic error for a 404, a
        // 500, a 204 or a dropped connection.
        return if(result.isSuccess){
            ApiResult.Success("OK")
        } else {
            ApiResult.Error(NetworkError(-1, "Couldn't perform viewAd check", NetworkError.ErrorCode.NOT_DEFINED))
        }
    }

    /**
     * Gives the request and its single impression each a fresh random UUID, and passes the
     * AdRequest context through as ext.
     */
    fun buildBidRequest(request: AdRequest): BidRequest {
        return BidRequest(UUID.randomUUID().toString()).apply {
            device = Device.getInstance(context)
            app = ApplicationInfo.getInstance(context)
            impressions = arrayOf(Impression(UUID.randomUUID().toString()))
            user = User()
            ext = request.context
        }
    }

    /**
     * Gives one shared AdNetworkApi per process through getInstance(context).
     */
    companion object : SingletonHolder<AdNetworkApi, Context>(::AdNetworkApi)
}
