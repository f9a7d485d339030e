/*
 * Describes a failed network call by response code, message and an optional ErrorCode, and can be
 * sent through a Parcel. writeToParcel and the Parcel constructor read and write the three fields
 * in the same order, with the ErrorCode as its ordinal or -1 for null. Equality and hashing use
 * all three fields.
 */
package vn.ralrerio.sdk.internal.network

import android.os.Parcel
import android.os.Parcelable
import java.util.Objects
import kotlin.properties.Delegates

class NetworkError : Parcelable {
    /**
     * Must be set before it is read; the no-argument constructor leaves it unset, so reading it
     * then throws IllegalStateException.
     */
    var responseCode by Delegates.notNull<Int>()
    var message: String = ""
    var errorCode: ErrorCode? = null

    enum class ErrorCode {
        ACTIVITY_NOT_FOUND,
        HTTP_RESPONSE_PARSE_ERROR,
        NOT_DEFINED
    }

    constructor() : super()

    constructor(message: String) : this(
        RESPONSE_CODE_NOT_DEFINED, message, ErrorCode.NOT_DEFINED
    )

    /**
     * Used for exceptions; the message is the exception's toString.
     */
    constructor(e: Exception) : this(
        RESPONSE_CODE_NOT_DEFINED, e.toString(), ErrorCode.HTTP_RESPONSE_PARSE_ERROR
    )

    constructor(parcel: Parcel) : this() {
        responseCode = parcel.readInt()
        // readString may return null; toString turns it into the text null.
        message = parcel.readString().toString()
        val code = parcel.readInt()
        // Ordinals are mapped back by position, so reordering ErrorCode changes how stored parcels
        // decode.
        errorCode = if (code == -1) null else ErrorCode.values()[code]
    }

    constructor(code: Int, message: String, errorCode: ErrorCode) : this() {
        this.responseCode = code
        this.message = message
        this.errorCode = errorCode
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(responseCode)
        parcel.writeString(message)
        parcel.writeInt(errorCode?.ordinal ?: -1)
    }

    override fun describeContents() = 0

    override fun hashCode(): Int {
        return Objects.hash(responseCode, message, errorCode)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is NetworkError) {
            return false
        }
        return responseCode == other.responseCode && message == other.message && errorCode == other.errorCode
    }

    companion object {
        private const val RESPONSE_CODE_NOT_DEFINED = -1

        @JvmField
        val CREATOR: Parcelable.Creator<NetworkError> =
            object : Parcelable.Creator<NetworkError> {
                override fun createFromParcel(parcel: Parcel): NetworkError {
                    return NetworkError(parcel)
                }

                override fun newArray(size: Int): Array<NetworkError> {
                    // Fills the array with blank errors whose responseCode is unset.
                    return Array(size) { NetworkError() }
                }
            }

        val notDefinedError = NetworkError(
            RESPONSE_CODE_NOT_DEFINED, "Not Defined Error", ErrorCode.NOT_DEFINED
        )

        fun create(code: Int, errorString: String): NetworkError {
            return NetworkError(code, errorString, ErrorCode.NOT_DEFINED)
        }
    }
}
