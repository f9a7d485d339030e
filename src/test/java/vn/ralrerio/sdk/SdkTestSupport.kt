package vn.ralrerio.sdk

import android.Manifest
import android.app.Application
import android.content.Context
import android.os.Looper
import java.lang.reflect.InvocationTargetException
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import vn.ralrerio.sdk.adnetwork.ads.AdController
import vn.ralrerio.sdk.adnetwork.api.AdNetworkApi
import vn.ralrerio.sdk.adnetwork.api.ContainerApi
import vn.ralrerio.sdk.adnetwork.models.bid.ApplicationInfo
import vn.ralrerio.sdk.adnetwork.models.bid.Device
import vn.ralrerio.sdk.internal.BatchDispatcher
import vn.ralrerio.sdk.internal.CappingChecker
import vn.ralrerio.sdk.internal.Configuration
import vn.ralrerio.sdk.internal.helper.SingletonHolder
import vn.ralrerio.sdk.internal.network.HttpConnector
import vn.ralrerio.stubs.StandInAdServer

/** The stand-in server, started once per test JVM on the port the string resources name. */
val standIn: StandInAdServer by lazy { StandInAdServer(Integer.getInteger("stub.port", StandInAdServer.DEFAULT_PORT)).start() }

val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * The SDK keeps one instance of each part per process; each test starts from new ones, built on its
 * own Application, and from a stand-in with nothing recorded.
 */
fun freshSdk() {
    // Granted again in every test, because a test may deny it.
    shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
    val holders: List<SingletonHolder<*, Context>> = listOf(
        MBF, AdController, AdNetworkApi, ContainerApi, HttpConnector, ApplicationInfo, Device,
        BatchDispatcher.FACTORY, CappingChecker.FACTORY
    )
    for (holder in holders) {
        // Each holder is nested in the class it builds, and that class must have a constructor
        // that takes a Context.
        val target = holder.javaClass.declaringClass
        val constructor = target.getDeclaredConstructor(Context::class.java).apply { isAccessible = true }
        // Clearing instance drops the object built on an earlier test's Application.
        SingletonHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(holder, null)
        SingletonHolder::class.java.getDeclaredField("creator").apply { isAccessible = true }
            .set(holder, { context: Context ->
                // What the constructor throws reaches the caller as it would through the real holder.
                try { constructor.newInstance(context) } catch (e: InvocationTargetException) { throw e.cause!! }
            })
    }
    // Otherwise requests from earlier tests would count in hits and batches.
    standIn.received.clear()
    standIn.containerStatus = 200
    standIn.batchStatus = 200
}

fun configuration(writeKey: String = "test-key"): Configuration =
    Configuration.newInstance(ConfigurationBuilderAction(app, writeKey, writeKey))

/** A fresh SDK set up against the stand-in; the container is loaded when this returns. */
fun setUpSdk(writeKey: String = "test-key"): AiactivSetupResult<*> {
    freshSdk()
    return runBlocking { MBF.setup(app, configuration(writeKey)) }
}

/** Runs main-looper work until [condition] holds; background threads run meanwhile. */
fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (System.currentTimeMillis() < end) {
        // Idling the main looper runs callbacks that Robolectric holds back until then.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // The 20 ms pause lets background threads make progress between checks.
        Thread.sleep(20)
    }
    throw AssertionError("condition not met within $timeoutMillis ms")
}
