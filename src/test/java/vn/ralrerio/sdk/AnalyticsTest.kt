package vn.ralrerio.sdk

import com.google.gson.JsonObject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vn.ralrerio.sdk.analytics.Traits
import vn.ralrerio.sdk.internal.Properties

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {

    /** Flushes and gives the payloads of the batch that arrives. */
    private fun flushed(): List<JsonObject> {
        // Counts the batches first, so the wait below ends only on the batch this flush sends.
        val before = standIn.batches().size
        MBF.performFlush(app)
        waitUntil { standIn.batches().size > before }
        // Only the newest batch is read. Its batch array holds the payloads.
        return standIn.batches().last().getAsJsonArray("batch").map { it.asJsonObject }
    }

    @Test
    fun trackIsUploadedWithItsProperties() {
        setUpSdk()
        // putValue returns AnalyticsPayload, hence the cast back to Properties.
        MBF.track(app, "purchase", Properties().putValue("sku", "a1") as Properties)
        val payload = flushed().single()

        val request = standIn.batches().single()
        assertEquals("test-key@android", request["writeKey"].asString)
        assertTrue(request["sentAt"].asString.isNotEmpty())
        // Exactly one request reached the batch path for this single track.
        assertEquals(1, standIn.hits("/analytics/v1/batch").size)
        assertEquals("track", payload["type"].asString)
        assertEquals("purchase", payload["event"].asString)
        assertEquals("a1", payload["properties"].asJsonObject["sku"].asString)
        assertEquals(app.packageName, payload["context"].asJsonObject["app"].asJsonObject["namespace"].asString)
        assertEquals("127.0.0.1", payload["context"].asJsonObject["ip"].asString)
        // No identify ran, so the cache has no user id and none is set.
        assertFalse(payload.has("userId"))
    }

    @Test
    fun identifyIsUploadedWithTheUserAndTraits() {
        setUpSdk()
        MBF.identify(app, "user-42", Traits().putValue("plan", "pro") as Traits)
        val payload = flushed().single()

        assertEquals("identify", payload["type"].asString)
        assertEquals("user-42", payload["userId"].asString)
        assertEquals("pro", payload["traits"].asJsonObject["plan"].asString)
        // The anonymous id is also kept among the cached traits, so the two must match.
        assertEquals(payload["anonymousId"].asString, payload["traits"].asJsonObject["anonymousId"].asString)
    }

    @Test
    fun screenIsUploadedWithItsName() {
        setUpSdk()
        MBF.screen(app, "Home", Properties().putValue("tab", 2) as Properties)
        val payload = flushed().single()

        assertEquals("screen", payload["type"].asString)
        assertEquals("Home", payload["name"].asString)
        assertEquals(2, payload["properties"].asJsonObject["tab"].asInt)
    }

    @Test
    fun callsBeforeSetupAreReplayedInOrderBeforeTheNextCall() {
        freshSdk()
        MBF.screen(app, "Early", null)
        MBF.identify(app, "user-1")
        MBF.track(app, "early")
        runBlocking { MBF.setup(app, configuration()) }
        MBF.track(app, "now")
        val payloads = flushed()

        // Early calls come back as track, identify, screen, which is not the order they were made
        // in. The call made after setup follows them.
        assertEquals(listOf("track", "identify", "screen", "track"), payloads.map { it["type"].asString })
        assertEquals(listOf("early", "now"), listOf(payloads[0], payloads[3]).map { it["event"].asString })
        // The early track precedes identify, so only it lacks a userId. The other three carry
        // user-1.
        assertEquals(listOf(false, true, true, true), payloads.map { it.has("userId") })
        for (payload in payloads) {
            for (key in listOf("messageId", "timestamp", "context", "anonymousId")) assertTrue(key, payload.has(key))
        }
        // All four payloads have distinct message ids but share one anonymous id.
        assertEquals(4, payloads.map { it["messageId"].asString }.toSet().size)
        assertEquals(1, payloads.map { it["anonymousId"].asString }.toSet().size)
    }

    @Test
    fun theUserAndAnonymousIdSurviveANewSetup() {
        setUpSdk()
        MBF.identify(app, "user-42", Traits().putValue("plan", "pro") as Traits)
        val anonymousId = flushed().single()["anonymousId"].asString

        // A second setUpSdk resets every singleton, so the ids must come from what outlives them.
        setUpSdk()
        MBF.track(app, "again")
        val payload = flushed().single()
        assertEquals(anonymousId, payload["anonymousId"].asString)
        assertEquals("user-42", payload["userId"].asString)
        // The identify traits reach later payloads through their context.
        assertEquals("pro", payload["context"].asJsonObject["traits"].asJsonObject["plan"].asString)
    }

    @Test
    fun uploadsAtTwentyOrOnFlushAndKeepsAFailedBatch() {
        freshSdk()
        // Before setup, performFlush throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { MBF.performFlush(app) }

        runBlocking { MBF.setup(app, configuration()) }
        // The batch endpoint answers 500, so the first upload fails.
        standIn.batchStatus = 500
        repeat(20) { MBF.track(app, "e$it") }
        waitUntil { standIn.batches().size == 1 }
        // Twenty tracks start an upload without any flush.
        assertEquals(20, standIn.batches()[0].getAsJsonArray("batch").size())

        standIn.batchStatus = 503
        // The 20 failed events stay queued, so one more track starts another upload, which gets
        // 503.
        MBF.track(app, "e20")
        waitUntil { standIn.batches().size == 2 }
        standIn.batchStatus = 200
        MBF.track(app, "e21")
        waitUntil { standIn.batches().size == 3 }
        val kept = standIn.batches()[2].getAsJsonArray("batch").map { it.asJsonObject["event"].asString }
        // The successful batch holds all 22 events in order, so neither failure lost any.
        assertEquals((0..21).map { "e$it" }, kept)

        MBF.track(app, "later")
        // The uploaded events were removed, so this flush sends only the new one.
        assertEquals(listOf("later"), flushed().map { it["event"].asString })
    }
}
