package vn.ralrerio.sdk.adnetwork.ads

import androidx.annotation.Keep
import java.util.UUID

/**
 * A class for holding optional parameters needed to initialize a ad request.
 */
@Keep
class AdRequest(val context: Map<String, Any?>?) {
    /**
     * A fresh random id is made per instance, so two requests built from the same context still
     * differ in id.
     */
    val id: String = UUID.randomUUID().toString()

    /**
     * The builder's context is read once here; later changes to the builder do not reach this
     * request.
     */
    private constructor(builder: Builder) : this(builder.context)

    /**
     * Builds an [AdRequest] for an ad. Use setters to configure the request and
     * [.build] to construct the request object.
     *
     */
    @Keep
    class Builder {

        var context: Map<String, Any?>? = null

        /**
         * Constructs an [AdRequest] with the configuration specified in the builder.
         */
        fun build(): AdRequest {
            return AdRequest(this)
        }
    }

    companion object
}
