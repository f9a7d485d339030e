package vn.ralrerio.sdk.internal.network

class ApiResponse<T>(
    responseCode: NetworkStatus, val data: T?, val error: NetworkError
) {
    /**
     * Flags come from the status alone; error is always non-null, even on success.
     */
    val isSuccess: Boolean = responseCode == NetworkStatus.SUCCESS
    val isNetworkError: Boolean = responseCode == NetworkStatus.NETWORK_ERROR
    val isServerError: Boolean = responseCode == NetworkStatus.SERVER_ERROR
    val isInternalError: Boolean = responseCode == NetworkStatus.INTERNAL_ERROR

    companion object {
        val EMPTY: ApiResponse<*>? = ApiResponse<Any>(
            NetworkStatus.SUCCESS, null, NetworkError.notDefinedError
        )

        /**
         * Only for non-success statuses; SUCCESS throws AssertionError.
         */
        fun <T : Any> ofError(responseCode: NetworkStatus, errorData: NetworkError): ApiResponse<T?> {
            return if (responseCode != NetworkStatus.SUCCESS) ApiResponse(
                responseCode, null, errorData
            )
            else throw AssertionError()
        }

        fun <T> createAsSuccess(data: T?): ApiResponse<T> {
            // Null data returns the shared EMPTY instance, cast to the caller's type.
            @Suppress("UNCHECKED_CAST")
            return if (data == null) EMPTY as ApiResponse<T>
            else ApiResponse(
                NetworkStatus.SUCCESS, data, NetworkError.notDefinedError
            )
        }
    }
}
