/*
 * Fetches data over HTTPS GET and turns every result into an ApiResponse. fetchContainer builds
 * the URL from an endpoint and a container id, then parses the JSON body with Gson into a
 * Container. getData requests a caller-supplied URL and returns the body text unchanged. Both
 * methods map status codes and caught exceptions to the same failure statuses, and both disconnect
 * the connection in a finally block. Connections come from the HttpConnector held by each
 * instance, and callers reach an instance through the ContainerApiHolder companion.
 */
package vn.ralrerio.sdk.adnetwork.api

import android.content.Context
import com.google.gson.Gson
import java.io.IOException
import java.io.InputStreamReader
import javax.net.ssl.HttpsURLConnection
import vn.ralrerio.sdk.MBF
import vn.ralrerio.sdk.adnetwork.models.container.Container
import vn.ralrerio.sdk.internal.UriFactory
import vn.ralrerio.sdk.internal.helper.SingletonHolder
import vn.ralrerio.sdk.internal.network.HttpConnector
import vn.ralrerio.sdk.internal.network.NetworkError
import vn.ralrerio.sdk.internal.network.ApiResponse
import vn.ralrerio.sdk.internal.network.NetworkStatus

class ContainerApi constructor(context: Context) {
    @JvmField
    val networkClient: HttpConnector = HttpConnector.getInstance(context)

    /**
     * SingletonHolder is handed the constructor reference, so it builds instances from a Context.
     */
    companion object ContainerApiHolder : SingletonHolder<ContainerApi, Context>(::ContainerApi)

    /**
     * Never throws for HTTP or I/O failures; every outcome, including non-2xx codes, comes back as
     * an ApiResponse.
     */
    fun fetchContainer(containerId: String, endpoint: String): ApiResponse<Container?> {
        val urlString = UriFactory.buildUri(endpoint, "container", containerId)
        val headers = emptyMap<String, String>()
        // The headers map is empty, but it is still applied to the connection before connecting.
        val uri = UriFactory.build(urlString, emptyMap())

        var retVal: ApiResponse<Container?>

        // Declared outside the try so the finally block can disconnect it; it stays null if
        // openGetConnection throws.
        var openedConnection: HttpsURLConnection? = null
        try {
            val connection: HttpsURLConnection = networkClient.openGetConnection(uri)
            openedConnection = connection
            HttpConnector.applyRequestHeaders(connection, headers)
            connection.connect()
            // The code is read before the body so the when below can choose a branch, and the body
            // is read for every code, so a 4xx body ends up inside its NetworkError.
            val retCode: Int = connection.responseCode
            try {
                val inputStream = HttpConnector.readResponseStream(connection)
                val content = InputStreamReader(inputStream).readText()
                val gson = Gson()
                // 4xx, 5xx and 204 are mapped to failures; any other code is treated as success
                // and parsed.
                retVal = when (retCode) {
                    in 400..499 -> ApiResponse.ofError(
                        NetworkStatus.INTERNAL_ERROR,
                        NetworkError.create(retCode, content)
                    )
                    in 500..599 -> ApiResponse.ofError(
                        NetworkStatus.SERVER_ERROR, NetworkError(
                            retCode, "Server Internal Error", NetworkError.ErrorCode.NOT_DEFINED
                        )
                    )

                    // A 204 has no body to parse, so it is reported as a failure even though it is
                    // a 2xx code.
                    204 -> ApiResponse.ofError(
                        NetworkStatus.SERVER_ERROR, NetworkError(
                            retCode, "No Content", NetworkError.ErrorCode.NOT_DEFINED
                        )
                    )

                    else -> {
                        // Any other code, such as 200 or 302, lands here. Gson returns null for
                        // empty content, which is why the result is Container?, and a malformed
                        // body throws into the catch below.
                        val container = gson.fromJson(content, Container::class.java)
                        ApiResponse.createAsSuccess(container)
                    }
                }
            } catch (e: Exception) {
                MBF.error(e, "getServiceResponse error")
                // I/O failures while reading the body count as network errors; parse failures and
                // anything else become INTERNAL_ERROR with code -1.
                retVal = if (e is IOException) {
                    ApiResponse.ofError(
                        NetworkStatus.NETWORK_ERROR, NetworkError(e)
                    )
                } else {
                    ApiResponse.ofError(
                        NetworkStatus.INTERNAL_ERROR
                        , NetworkError(-1, "Internal Server Error", NetworkError.ErrorCode.NOT_DEFINED)
                    )
                }
            }
        } catch (e: IOException) {
            // Only IOExceptions from opening, connecting or reading the status code reach this
            // catch; other exception types propagate to the caller.
            retVal = ApiResponse.ofError(
                NetworkStatus.NETWORK_ERROR, NetworkError(
                    -1, e.toString(), NetworkError.ErrorCode.NOT_DEFINED
                )
            )
        } finally {
            // Runs on every path, including the early IOException path.
            openedConnection?.disconnect()
        }
        return retVal
    }

    /**
     * A plain GET of [url] with the body as data, its status codes and failures mapped as in
     * fetchContainer.
     */
    fun getData(url: String): ApiResponse<String?> {
        var connection: HttpsURLConnection? = null
        // The try is an expression, so its branch value is returned, and the finally block only
        // disconnects.
        return try {
            connection = networkClient.openGetConnection(UriFactory.create(url))
            connection.connect()
            val retCode: Int = connection.responseCode
            try {
                val content = InputStreamReader(HttpConnector.readResponseStream(connection)).readText()
                when (retCode) {
                    in 400..499 -> ApiResponse.ofError(NetworkStatus.INTERNAL_ERROR, NetworkError.create(retCode, content))
                    in 500..599 -> ApiResponse.ofError(NetworkStatus.SERVER_ERROR, NetworkError.create(retCode, "Server Internal Error"))
                    // Unlike fetchContainer, the 5xx and 204 errors here are built with
                    // NetworkError.create.
                    204 -> ApiResponse.ofError(NetworkStatus.SERVER_ERROR, NetworkError.create(retCode, "No Content"))
                    else -> ApiResponse.createAsSuccess(content)
                }
            } catch (e: Exception) {
                MBF.error(e, "getServiceResponse error")
                if (e is IOException) {
                    ApiResponse.ofError(NetworkStatus.NETWORK_ERROR, NetworkError(e))
                } else {
                    ApiResponse.ofError(NetworkStatus.INTERNAL_ERROR, NetworkError.create(-1, "Internal Server Error"))
                }
            }
        } catch (e: IOException) {
            ApiResponse.ofError(NetworkStatus.NETWORK_ERROR, NetworkError.create(-1, e.toString()))
        } finally {
            connection?.disconnect()
        }
    }

}
