package com.garsavan

import android.app.Application
import android.os.Looper
import backend.BackendServer
import com.applovin.mediation.MaxFillTable
import com.applovin.sdk.AppLovinSdk
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.internal.adapter.applovin.ApplovinInitializer
import com.garsavan.internal.di.DependencyContainer
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part for every test: the backend replacement on 127.0.0.1 with the endpoint setting
 * pointing at it, and a clean start of the process-wide SDK objects.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {
    lateinit var backend: BackendServer
    val app: Application get() = RuntimeEnvironment.getApplication()
    val initConfig = GarsavanInitConfig(API_KEY, "test-app", "user-1")
    val mediationInfo = GarsavanMediationInfo(GarsavanMediationInfo.GarsavanMediationType.MAX, "max-key")

    @Before
    fun startHost() {
        backend = BackendServer(File("stubs/backend/config.json"), API_KEY).start()
        System.setProperty("garsavan.endpoint", backend.url)
        MaxFillTable.reset()
        GarsavanSdk.smartFloors = null
        GarsavanSdk::class.java.getDeclaredField("initJob").apply { isAccessible = true }.set(null, null)
        val container = DependencyContainer::class.java
        for (name in listOf("garsavanAds", "analytics")) container.getDeclaredField(name).set(null, null)
        (container.getDeclaredField("isInitialized").apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)
        // The lazy AppLovin initializer keeps the previous test's AppLovin instance: give it a fresh one.
        val lazyInitializer = container.getDeclaredField("applovinInitializer\$delegate").apply { isAccessible = true }.get(null)
        lazyInitializer.javaClass.getDeclaredField("_value").apply { isAccessible = true }
            .set(lazyInitializer, ApplovinInitializer(AppLovinSdk.getInstance(app)))
    }

    @After
    fun stopHost() {
        // Runs what the test left on the main looper, such as the SDK's lifecycle observer registration.
        shadowOf(Looper.getMainLooper()).idle()
        backend.stop()
        System.clearProperty("garsavan.endpoint")
    }

    fun configure(vararg values: Pair<String, JsonElement>) {
        backend.config = JsonObject(backend.config + values)
    }

    /** Runs the main looper until [done] holds. */
    fun pumpUntil(what: String, timeoutMillis: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    fun initialize(info: GarsavanMediationInfo? = mediationInfo): GarsavanInitResponse {
        var response: GarsavanInitResponse? = null
        GarsavanSdk.initialize(app, initConfig, info) { response = it }
        pumpUntil("onInit") { response != null }
        return response!!
    }

    fun eventTypes(): List<String> = backend.events.map { it["eventType"]!!.jsonPrimitive.content }

    /** Flushes the event queue to the backend replacement, as the app's pause does. */
    fun flushEvents() {
        kotlinx.coroutines.runBlocking { DependencyContainer.eventsApiClient.flushEvents() }
    }

    companion object {
        const val API_KEY = "test-key"
        fun flag(value: Boolean) = JsonPrimitive(value)
    }
}
