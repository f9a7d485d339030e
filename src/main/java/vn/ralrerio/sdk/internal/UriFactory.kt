package vn.ralrerio.sdk.internal

import android.net.Uri

/**
 * Builds request URIs from endpoint strings. Query entries with a null value are left out.
 */
internal object UriFactory {

    fun create(url: String): Uri = Uri.parse(url)

    fun create(uri: Uri, query: Map<String, String?>): Uri = appendQueryParameters(uri, query)

    fun build(url: String, query: Map<String, String?>): Uri = appendQueryParameters(Uri.parse(url), query)

    fun parse(url: String): Uri = Uri.parse(url)

    /**
     * Appends each segment to the path of [base], encoded.
     */
    fun buildUri(base: String, vararg segments: String): String {
        val builder = Uri.parse(base).buildUpon()
        for (segment in segments) {
            // A segment that contains "/" is encoded as %2F and is not split.
            builder.appendPath(segment)
        }
        return builder.build().toString()
    }

    fun appendQueryParameters(uri: Uri, query: Map<String, String?>): Uri {
        // Query parameters already on uri are kept, and these are appended after them, encoded.
        val builder = uri.buildUpon()
        for ((key, value) in query) {
            if (value != null) builder.appendQueryParameter(key, value)
        }
        return builder.build()
    }
}
