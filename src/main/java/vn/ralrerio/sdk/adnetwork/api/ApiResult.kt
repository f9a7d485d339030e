/*
 * Holds an API call's outcome: either Success with its data, or Error with a NetworkError.
 */
package vn.ralrerio.sdk.adnetwork.api

import vn.ralrerio.sdk.internal.network.NetworkError

sealed class ApiResult<out R> {
    data class Success<out T>(val data: T) : ApiResult<T>()
    data class Error(val error: NetworkError) : ApiResult<Nothing>()
}
