package vn.ralrerio.sdk.internal.network

import android.content.Context
import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection
import vn.ralrerio.sdk.internal.helper.UserAgent
import vn.ralrerio.sdk.internal.helper.SingletonHolder

/**
 * Lightweight HTTP client wrapper that centralizes connection configuration and response handling.
 */
class HttpConnector(context: Context) {

    /**
     * One instance is shared per process, built from the first Context passed in.
     */
    companion object : SingletonHolder<HttpConnector, Context>(::HttpConnector) {

        /**
         * Opens an HTTPS connection for the provided [uri], enforcing TLS usage.
         */
        fun openHttpsConnection(uri: Uri): HttpsURLConnection {
            val url = URL(uri.toString())

            // openConnection does not connect yet. The type check only reflects the URL scheme, so
            // an http URI fails here before any traffic is sent.
            return when (val connection = url.openConnection()) {
                is HttpsURLConnection -> connection
                else -> {
                    throw IllegalArgumentException("The scheme of the server url must be https." + uri)
                }
            }
        }

        /**
         * Applies custom request headers to the given [connection].
         */
        fun applyRequestHeaders(
            connection: HttpsURLConnection,
            requestHeaders: Map<String, String>
        ) {
            for ((key, value) in requestHeaders) {
                connection.setRequestProperty(key, value)
            }
        }

        /**
         * Selects the appropriate response stream (success vs error) and optionally decompresses
         * it when the response is gzip-encoded.
         */
        fun readResponseStream(connection: HttpsURLConnection): InputStream {
            // Reading responseCode performs the request if it has not been sent yet, so the status
            // is known before a stream is chosen.
            val responseCode = connection.responseCode
            // Status 400 and above puts the body in errorStream, because inputStream would throw
            // for those codes. errorStream is null when the server sends no body, which reads as
            // an empty body.
            var inputStream =
                if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                    connection.inputStream
                } else {
                    connection.errorStream ?: return ByteArrayInputStream(ByteArray(0))
                }
            val contentEncodings = connection.headerFields["Content-Encoding"]
            // Header values are matched case-insensitively. Only a "gzip" entry triggers
            // decompression, and the header name itself is looked up exactly as
            // "Content-Encoding".
            if (contentEncodings?.any { it.equals("gzip", ignoreCase = true) } == true) {
                // The GZIP stream is built around the chosen stream, so closing the returned
                // stream also closes the underlying one.
                inputStream = GZIPInputStream(inputStream)
            }
            return inputStream
        }

    }

    /**
     * Supported HTTP verbs for helper factory methods.
     */
    enum class HttpMethod {
        POST, GET, DELETE, PUT
    }

    private val userAgent = UserAgent.getInstance(context)
    /**
     * Both timeouts are 60 seconds. A connect and a read can each take up to that long, so one
     * call may block for about two minutes.
     */
    private val connectTimeoutMillis = 60_000
    private val readTimeoutMillis = 60_000

    /**
     * Creates a configured POST connection with default headers for JSON payloads.
     *
     * @param targetUri Endpoint to be invoked.
     * @param contentLength Value used to set the `Content-Length` header in bytes.
     * @return Prepared [HttpsURLConnection] instance ready for output streaming.
     */
    fun openPostConnection(targetUri: Uri, contentLength: Int): HttpsURLConnection {
        return openConnection(
            targetUri = targetUri,
            method = HttpMethod.POST,
            requestHeaders = defaultHeaders(
                contentType = "application/json",
                contentLength = contentLength
            )
        )
    }

    /**
     * Creates a configured GET connection with gzip-capable defaults.
     *
     * @param targetUri Endpoint to be invoked.
     * @return Prepared [HttpsURLConnection] instance.
     */
    fun openGetConnection(targetUri: Uri): HttpsURLConnection {
        return openConnection(
            targetUri = targetUri,
            method = HttpMethod.GET,
            requestHeaders = defaultHeaders()
        )
    }

    /**
     * Shared factory that configures the connection for the given HTTP [method] and headers.
     *
     * @param targetUri Endpoint to be invoked.
     * @param method Desired HTTP verb ([HttpMethod]).
     * @param requestHeaders Headers to append to the request.
     * @return Prepared [HttpsURLConnection] instance.
     */
    internal fun openConnection(
        targetUri: Uri,
        method: HttpMethod,
        requestHeaders: Map<String, String>
    ): HttpsURLConnection {
        val connection = openHttpsConnection(targetUri)
        connection.instanceFollowRedirects = true
        connection.connectTimeout = connectTimeoutMillis
        connection.readTimeout = readTimeoutMillis
        connection.requestMethod = method.name
        // Only POST and PUT open an output stream. Enabling doOutput on a GET would make
        // HttpURLConnection send it as a POST.
        if (method == HttpMethod.POST || method == HttpMethod.PUT) {
            connection.doOutput = true
        }
        // Headers are applied last, after the method and timeouts, so any earlier property with
        // the same key is overwritten.
        applyRequestHeaders(connection, requestHeaders)
        return connection
    }

    /**
     * Builds a baseline header map shared across most requests.
     *
     * @param contentType Optional MIME type for the `Content-Type` header.
     * @param contentLength Optional payload size (used for POST/PUT requests).
     * @return Map containing `Accept-Encoding`, `User-Agent`, and optional body headers.
     */
    private fun defaultHeaders(
        contentType: String? = null,
        contentLength: Int? = null
    ): Map<String, String> {
        // Accept-Encoding is set by hand, which means gzip responses are not unpacked
        // automatically and readResponseStream has to undo the encoding.
        val map = mutableMapOf<String, String>(
            "Accept-Encoding" to "gzip",
            "User-Agent" to userAgent.getUserAgent()
        )
        contentType?.let { map["Content-Type"] = contentType }
        contentLength?.let { map["Content-Length"] = contentLength.toString() }
        return map
    }
}
