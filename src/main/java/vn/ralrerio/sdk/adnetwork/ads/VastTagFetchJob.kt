/*
 * Downloads a VAST tag as text with a plain GET and passes the outcome to a callback on the main
 * dispatcher. The URL is parsed and given no extra query parameters or headers. It is then opened
 * through the API client's network client. The HTTP status and any exceptions are mapped to an
 * ApiResponse, which is reduced to an ApiResult holding either the body or a fixed error.
 */
package vn.ralrerio.sdk.adnetwork.ads

import java.io.IOException
import java.io.InputStreamReader
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vn.ralrerio.sdk.MBF
import vn.ralrerio.sdk.adnetwork.api.ApiResult
import vn.ralrerio.sdk.internal.UriFactory
import vn.ralrerio.sdk.internal.network.HttpConnector
import vn.ralrerio.sdk.internal.network.NetworkError
import vn.ralrerio.sdk.internal.network.ApiResponse
import vn.ralrerio.sdk.internal.network.NetworkStatus

internal class VastTagFetchJob(
    private val controller: AdController,
    private val url: String,
    private val callback: (ApiResult<String>) -> Unit
) {

    suspend fun execute() {
        val client = controller.apiClient
        val endpoint = UriFactory.parse(url)
        with(client.networkClient) {
            val finalUri = UriFactory.appendQueryParameters(endpoint, emptyMap())
            // This is declared outside the try so that finally can disconnect it even when
            // connecting or reading throws. It stays null if openGetConnection itself fails.
            var connection: HttpsURLConnection? = null
            val vastResponse: ApiResponse<String?> = try {
                val cnn = this.openGetConnection(finalUri)
                connection = cnn
                HttpConnector.applyRequestHeaders(cnn, emptyMap())
                cnn.connect()
                val httpCode = cnn.responseCode
                try {
                    // The body is read for every status before the status is checked, so a failure
                    // while reading goes to the inner catch whatever the code is.
                    val body = InputStreamReader(HttpConnector.readResponseStream(cnn)).readText()
                    when (httpCode) {
                        // A 4xx builds its error from the response body. A 5xx or 204 uses a fixed
                        // message.
                        in 400..499 -> ApiResponse.ofError(
                            NetworkStatus.INTERNAL_ERROR,
                            NetworkError.create(httpCode, body)
                        )
                        in 500..599 -> ApiResponse.ofError(
                            NetworkStatus.SERVER_ERROR,
                            NetworkError(httpCode, "Server Internal Error", NetworkError.ErrorCode.NOT_DEFINED)
                        )
                        // The range checks come first. Any code not matched here, for example 200
                        // or 302, counts as success and carries the body.
                        204 -> ApiResponse.ofError(
                            NetworkStatus.SERVER_ERROR,
                            NetworkError(httpCode, "No Content", NetworkError.ErrorCode.NOT_DEFINED)
                        )
                        else -> ApiResponse.createAsSuccess(body)
                    }
                } catch (exception: Exception) {
                    MBF.error(exception, "getServiceResponse error")
                    // An IOException while reading becomes NETWORK_ERROR. Any other exception is
                    // reported as an internal error with code -1.
                    if (exception is IOException) {
                        ApiResponse.ofError(NetworkStatus.NETWORK_ERROR, NetworkError(exception))
                    } else {
                        ApiResponse.ofError(
                            NetworkStatus.INTERNAL_ERROR,
                            NetworkError(-1, "Internal Server Error", NetworkError.ErrorCode.NOT_DEFINED)
                        )
                    }
                }
            } catch (exception: IOException) {
                // Only IOExceptions from opening or connecting land here. Other exceptions escape
                // execute, and the callback never runs.
                ApiResponse.ofError(
                    NetworkStatus.NETWORK_ERROR,
                    NetworkError(-1, exception.toString(), NetworkError.ErrorCode.NOT_DEFINED)
                )
            } finally {
                connection?.disconnect()
            }
            // Only data decides the result. The status and NetworkError in vastResponse are not
            // passed on, so null data always yields the fixed "Couldn't load" error.
            val vastXml = vastResponse.data
            var apiResult: ApiResult<String>
            if (vastXml != null){
                apiResult = ApiResult.Success(vastXml)
            }else {
                apiResult = ApiResult.Error(NetworkError(-1, "Couldn't load vastTagXML", NetworkError.ErrorCode.NOT_DEFINED))
            }
            withContext(Dispatchers.Main) {
                callback(apiResult)
            }
        }
    }
}
