/*
 * Stand-in for the ad network and analytics services, which can't be had here. A small HTTPS server on
 * 127.0.0.1 that serves the container from stubs/container.json, answers bid requests with bids built from
 * the request, serves the markup, VAST, images and trackers it hands out, takes analytics batches, and
 * records everything it receives so a test or the example can read it.
 */
package vn.ralrerio.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.GZIPInputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class StandInAdServer(val port: Int = DEFAULT_PORT) {
    /** One request as it arrived; a gzip body is stored unzipped. */
    data class Received(val method: String, val path: String, val query: Map<String, String>, val body: String)

    val received = CopyOnWriteArrayList<Received>()
    val base = "https://localhost:$port"

    /** Status the container and batch endpoints answer with; 200 serves normally, another has no body. */
    @Volatile var containerStatus = 200
    @Volatile var batchStatus = 200
    /** Write keys whose container comes back capped (blacklist 1). */
    val cappedKeys = mutableSetOf("capped")

    private val server: HttpsServer = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        server.httpsConfigurator = HttpsConfigurator(sslContext())
        server.executor = Executors.newFixedThreadPool(4)
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                e.printStackTrace()
                respond(exchange, 500, "text/plain", e.toString().toByteArray())
            }
        }
    }

    fun start(): StandInAdServer = apply { server.start() }

    fun stop() = server.stop(0)

    /** Requests whose path starts with [prefix], in arrival order. */
    fun hits(prefix: String): List<Received> = received.filter { it.path.startsWith(prefix) }

    /** Analytics and ad-event batches received, each parsed. */
    fun batches(): List<JsonObject> = hits(BATCH_PATH).map { JsonParser.parseString(it.body).asJsonObject }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }.associate {
            val (k, v) = it.split("=", limit = 2)
            k to URLDecoder.decode(v, "UTF-8")
        }
        val raw = exchange.requestBody.readBytes()
        val gzip = exchange.requestHeaders.getFirst("Content-Encoding") == "gzip"
        val body = String(if (gzip) GZIPInputStream(raw.inputStream()).readBytes() else raw)
        received.add(Received(exchange.requestMethod, path, query, body))

        when {
            path.startsWith("/adnetwork/container/") -> {
                if (containerStatus != 200) return respond(exchange, containerStatus, "text/plain", ByteArray(0))
                val container = container()
                if (path.substringAfterLast('/') in cappedKeys) {
                    container.getAsJsonObject("capping").addProperty("blacklist", 1)
                }
                respond(exchange, 200, JSON, container.toString().toByteArray())
            }
            path == "/adnetwork/bid" || path == "/dsp/bid" -> bid(exchange, query, body)
            path == BATCH_PATH -> respond(exchange, batchStatus, JSON, if (batchStatus == 200) "{}".toByteArray() else ByteArray(0))
            path == "/ip" -> respond(exchange, 200, JSON, "{\"ip\":\"${exchange.remoteAddress.address.hostAddress}\"}".toByteArray())
            path.startsWith("/gone/") -> respond(exchange, 404, HTML, "<html><body>Not found</body></html>".toByteArray())
            path.startsWith("/passback/") -> respond(exchange, 200, HTML, bannerMarkup("passback").toByteArray())
            path.startsWith("/markup/") -> respond(exchange, 200, HTML, bannerMarkup("url-markup").toByteArray())
            path.startsWith("/vast/") -> respond(exchange, 200, "application/xml", vast().toByteArray())
            path.startsWith("/img/") -> respond(exchange, 200, "image/png", png(if (path.contains("icon")) 0xFF1E88E5.toInt() else 0xFF43A047.toInt()))
            else -> respond(exchange, 200, "text/plain", "ok".toByteArray())
        }
    }

    /** Parsed container data file, its {{BASE}} pointed at this server. */
    fun container(): JsonObject = JsonParser.parseString(
        File(System.getProperty("stub.dir", "stubs"), "container.json").readText().replace("{{BASE}}", base)
    ).asJsonObject

    private fun bid(exchange: HttpExchange, query: Map<String, String>, body: String) {
        // A bidder whose URL names a status answers with it and a JSON error body.
        query["status"]?.let { return respond(exchange, it.toInt(), JSON, "{\"error\":\"unavailable\"}".toByteArray()) }
        val request = JsonParser.parseString(body).asJsonObject
        val imp = request.getAsJsonArray("imp")[0].asJsonObject
        val inventoryId = imp.getAsJsonObject("ext")?.getAsJsonObject("aicadn")?.get("inventory_id")?.asInt
        val inventory = container().getAsJsonArray("inventories").map { it.asJsonObject }
            .firstOrNull { it.get("id").asInt == inventoryId }
        if (inventory == null || inventory.get("fill_rate")?.asInt == 0) {
            return respond(exchange, 204, JSON, ByteArray(0))
        }
        val bidder = query["bidder"] ?: "core"
        val bidId = UUID.randomUUID().toString()
        val adm = when {
            imp.has("native") -> nativeMarkup(JsonParser.parseString(imp.getAsJsonObject("native").get("request").asString).asJsonObject)
            imp.has("video") -> if (query["markup"] == "inline") vast() else "$base/vast/$bidId.xml"
            query["markup"] == "url" -> "$base/markup/$bidId"
            else -> bannerMarkup(bidder)
        }
        val bid = JsonObject().apply {
            addProperty("id", bidId)
            addProperty("impid", imp.get("id").asString)
            addProperty("price", query["price"]?.toFloat() ?: 1f)
            addProperty("adm", adm)
            add("ext", JsonObject().apply { addProperty("tracker_url", "$base/track/viewable?bidder=$bidder&rid={{REQUEST_ID}}") })
        }
        val response = JsonObject().apply {
            addProperty("id", request.get("id").asString)
            add("seatbid", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("seat", bidder)
                    add("bid", JsonArray().apply { add(bid) })
                })
            })
        }
        respond(exchange, 200, JSON, response.toString().toByteArray())
    }

    /** Banner HTML with an ad space, an iframe and the placeholders the SDK fills in. */
    private fun bannerMarkup(bidder: String) =
        "<adspace><div><a href=\"$base/landing?bidder=$bidder\">Ad by $bidder for {{AUCTION_PRICE}}</a>" +
            "<iframe src=\"$base/creative?rid={{REQUEST_ID}}\" width=\"320\" height=\"50\"></iframe></div></adspace>"

    /** A native response with one asset for each requested asset id. */
    private fun nativeMarkup(nativeRequest: JsonObject): String {
        val assets = JsonArray()
        for (element in nativeRequest.getAsJsonArray("assets")) {
            val asked = element.asJsonObject
            val id = asked.get("id").asInt
            val asset = JsonObject().apply { addProperty("id", id) }
            when {
                asked.has("title") -> asset.add("title", JsonObject().apply { addProperty("text", "Stand-in title") })
                asked.has("img") -> asset.add("img", JsonObject().apply {
                    addProperty("url", "$base/img/${if (id == 1) "icon" else "main"}.png")
                    addProperty("w", if (id == 1) 64 else 640)
                    addProperty("h", if (id == 1) 64 else 360)
                })
                asked.has("video") -> asset.add("video", JsonObject().apply { addProperty("vasttag", vast()) })
                asked.has("data") -> asset.add("data", JsonObject().apply { addProperty("value", "Stand-in data $id") })
            }
            assets.add(asset)
        }
        return JsonObject().apply {
            add("link", JsonObject().apply {
                addProperty("url", "$base/landing")
                add("clicktrackers", JsonArray().apply { add("$base/track/click?rid={{REQUEST_ID}}") })
            })
            add("assets", assets)
            add("eventtrackers", JsonArray().apply {
                add(JsonObject().apply { addProperty("event", 1); addProperty("method", 1); addProperty("url", "$base/track/render") })
                add(JsonObject().apply { addProperty("event", 2); addProperty("method", 1); addProperty("url", "$base/track/other") })
            })
        }.toString()
    }

    /** A VAST 3 inline ad: one MediaFile, an Impression and a tracker for every event the SDK reports. */
    fun vast(): String {
        val events = listOf("start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "pause", "resume", "mute", "unmute")
        val tracking = events.joinToString("") { "<Tracking event=\"$it\">$base/track/vast/$it</Tracking>" }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><VAST version=\"3.0\"><Ad id=\"stand-in\"><InLine>" +
            "<AdSystem>Stand-in</AdSystem><AdTitle>Stand-in video</AdTitle>" +
            "<Impression>$base/track/vast/impression</Impression>" +
            "<ViewableImpression><NotViewable>$base/track/vast/NotViewable</NotViewable></ViewableImpression><Creatives><Creative><Linear>" +
            "<Duration>00:00:10</Duration><TrackingEvents>$tracking</TrackingEvents>" +
            "<VideoClicks><ClickThrough>$base/landing</ClickThrough><ClickTracking>$base/track/vast/click</ClickTracking></VideoClicks>" +
            "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">$base/media/video.mp4</MediaFile></MediaFiles>" +
            "</Linear></Creative></Creatives></InLine></Ad></VAST>"
    }

    private fun respond(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (status == 204 || bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty() && status != 204) exchange.responseBody.write(bytes)
        exchange.close()
    }

    private fun sslContext(): SSLContext {
        val password = KEYSTORE_PASSWORD.toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("stub.keystore", "target/stub-keystore.p12")).use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        return SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) }
    }

    /** A 16x16 PNG of one solid colour (ARGB). */
    private fun png(argb: Int): ByteArray {
        val row = ByteArray(1 + 16 * 4).also { r ->
            for (x in 0 until 16) {
                r[1 + x * 4] = (argb shr 16).toByte(); r[2 + x * 4] = (argb shr 8).toByte()
                r[3 + x * 4] = argb.toByte(); r[4 + x * 4] = (argb ushr 24).toByte()
            }
        }
        val raw = ByteArrayOutputStream().apply { repeat(16) { write(row) } }.toByteArray()
        val deflater = Deflater().apply { setInput(raw); finish() }
        val compressed = ByteArrayOutputStream().apply {
            val buffer = ByteArray(1024)
            while (!deflater.finished()) write(buffer, 0, deflater.deflate(buffer))
        }.toByteArray()
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        fun chunk(type: String, data: ByteArray) {
            val crc = CRC32().apply { update(type.toByteArray()); update(data) }.value.toInt()
            out.write(int(data.size)); out.write(type.toByteArray()); out.write(data); out.write(int(crc))
        }
        chunk("IHDR", int(16) + int(16) + byteArrayOf(8, 6, 0, 0, 0))
        chunk("IDAT", compressed)
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun int(v: Int) = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())

    companion object {
        const val DEFAULT_PORT = 18443
        const val KEYSTORE_PASSWORD = "stand-in"
        const val BATCH_PATH = "/analytics/v1/batch"
        private const val JSON = "application/json"
        private const val HTML = "text/html"
    }
}
