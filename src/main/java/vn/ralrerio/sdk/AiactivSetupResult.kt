/*
 * Wraps a setup outcome as either a typed Success value or an Error message.
 */
package vn.ralrerio.sdk

import androidx.annotation.Keep

@Keep
sealed class AiactivSetupResult<out R> {
    @Keep
    data class Success<out T>(val data: T) : AiactivSetupResult<T>()

    @Keep
    data class Error(val error: String) : AiactivSetupResult<Nothing>()
}
