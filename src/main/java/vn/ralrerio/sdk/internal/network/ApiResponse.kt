/*
 * Wraps a call result as a status, optional data and a NetworkError, exposing the status only
 * through four boolean flags.
 */
package vn.ralrerio.sdk.internal.network

class ApiResponse<T>(
    status: NetworkStatus, val data: T?, val error: NetworkError
) {
    val isSuccess: Boolean = status == NetworkStatus.SUCCESS
    val isNetworkError: Boolean = status == NetworkStatus.NETWORK_ERROR
    val isServerError: Boolean = status == NetworkStatus.SERVER_ERROR
    val isInternalError: Boolean = status == NetworkStatus.INTERNAL_ERROR

    companion object {
        val EMPTY: ApiResponse<*>? = ApiResponse<Any>(
            NetworkStatus.SUCCESS, null, NetworkError.notDefinedError
        )

        fun <T : Any> ofError(status: NetworkStatus, errorData: NetworkError): ApiResponse<T?> {
            // Only failure statuses are accepted; passing SUCCESS throws AssertionError.
            return if (status != NetworkStatus.SUCCESS) ApiResponse(
                status, null, errorData
            )
            else throw AssertionError()
        }

        fun <T> createAsSuccess(data: T?): ApiResponse<T> {
            // Null data returns the shared EMPTY instance, cast unchecked to the requested type,
            // so its data reads as null whatever T is.
            @Suppress("UNCHECKED_CAST")
            return if (data == null) EMPTY as ApiResponse<T>
            else ApiResponse(
                NetworkStatus.SUCCESS, data, NetworkError.notDefinedError
            )
        }
    }
}
