package vn.ralrerio.sdk

import android.Manifest
import android.os.Bundle
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.startup.StartupException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vn.ralrerio.sdk.adnetwork.ads.AdRequest
import vn.ralrerio.sdk.adnetwork.ads.AdView
import vn.ralrerio.sdk.adnetwork.coreBidRequests
import vn.ralrerio.sdk.analytics.Traits
import vn.ralrerio.sdk.internal.Configuration

@RunWith(RobolectricTestRunner::class)
class SetupTest {

    private val inventoryIds = standIn.container().getAsJsonArray("inventories").map { it.asJsonObject["id"].asInt }

    private fun setWriteKey(key: String?) {
        // Replaces the app's manifest meta-data. A null key leaves the write key out entirely.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { if (key != null) putString("vn.ralrerio.sdk.WRITE_KEY", key) }
    }

    private fun initialize() {
        // App Startup keeps one initializer per process, built on the first test's Application.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // Creating the provider runs the initializers, which read the key set by setWriteKey.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "vn.ralrerio.sdk.androidx-startup")
    }

    @Test
    fun appStartupSetsTheSdkUpFromTheManifestKey() {
        freshSdk()
        // Both a missing and an empty key make startup fail, with an IllegalArgumentException as
        // the StartupException's cause.
        for (key in listOf(null, "")) {
            setWriteKey(key)
            val e = assertThrows(StartupException::class.java) { initialize() }
            assertTrue(e.cause is IllegalArgumentException)
            assertTrue(e.cause!!.message!!.contains("initialized incorrectly"))
        }

        setWriteKey("manifest-key")
        initialize()
        // The startup setup completes asynchronously, so the test waits until inventories appear.
        waitUntil { MBF.with(app).getAdNetworkInventories().isNotEmpty() }
        assertEquals(inventoryIds, MBF.with(app).getAdNetworkInventories().map { it.id })
        // The container was fetched exactly once, under the manifest key.
        assertEquals(1, standIn.hits("/adnetwork/container/manifest-key").size)
    }

    @Test
    fun setupGivesTheContainersInventories() {
        freshSdk()
        val result = runBlocking { MBF.setup(app, configuration()) }
        assertEquals(inventoryIds, (result as AiactivSetupResult.Success).data.map { it.id })
        assertEquals(inventoryIds, MBF.with(app).getAdNetworkInventories().map { it.id })
        assertEquals(1, standIn.hits("/adnetwork/container/test-key").size)
    }

    @Test
    fun setupFailsWithAMessageWhenTheContainerCannotBeHad() {
        freshSdk()
        // On a server error, setup returns an Error with a message instead of throwing.
        standIn.containerStatus = 500
        val serverError = runBlocking { MBF.setup(app, configuration()) }
        assertTrue((serverError as AiactivSetupResult.Error).error.isNotEmpty())

        freshSdk()
        val down = Configuration.newInstance {
            it.writeKey = "test-key"
            // Both hosts point at localhost port 1, where the test runs no server, so the
            // container cannot be fetched.
            it.networkConfig = Configuration.NetworkConfig("https://localhost:1/adnetwork", "https://localhost:1/analytics", "v1")
        }
        val unreachable = runBlocking { MBF.setup(app, down) }
        assertTrue((unreachable as AiactivSetupResult.Error).error.isNotEmpty())
        // A failed setup leaves no inventories.
        assertTrue(MBF.with(app).getAdNetworkInventories().isEmpty())
    }

    @Test
    fun writeKeyRules() {
        freshSdk()
        val hosts = configuration().networkConfig
        val empty = Configuration.newInstance { it.writeKey = ""; it.networkConfig = hosts }
        // An empty analytics write key is thrown as IllegalStateException, not returned as an
        // Error.
        assertThrows(IllegalStateException::class.java) { runBlocking { MBF.setup(app, empty) } }

        // A null key for the ad network fetches the container of the analytics key.
        val analyticsOnly = Configuration.newInstance { it.writeKey = "only-key"; it.networkConfig = hosts }
        val result = runBlocking { MBF.setup(app, analyticsOnly) }
        assertTrue(result is AiactivSetupResult.Success)
        assertEquals(1, standIn.hits("/adnetwork/container/only-key").size)

        // Separate keys: the ad-network key's container; bids carry the analytics key's anonymous id.
        freshSdk()
        runBlocking { MBF.setup(app, Configuration.newInstance(ConfigurationBuilderAction(app, "analytics-key", "ads-key"))) }
        assertEquals(1, standIn.hits("/adnetwork/container/ads-key").size)
        val banner = AdView(app).apply { unitId = 101; loadAd(AdRequest.Builder().build()) }
        waitUntil { banner.childCount > 0 }
        assertEquals(
            Traits.Cache(app, "analytics-key").get()!!.anonymousId(),
            coreBidRequests().single().getAsJsonObject("user")["id"].asString
        )
    }

    @Test
    fun theSdkNeedsTheInternetPermission() {
        freshSdk()
        shadowOf(app).denyPermissions(Manifest.permission.INTERNET)
        // Without the INTERNET permission, MBF.with throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { MBF.with(app) }
    }
}
