/*
 * Checks what GarsavanSdk.initialize reports against the local BackendServer that SdkTest starts:
 * full mode with mediation info, a holdout flag from the config service, an API key the backend
 * refuses, analytics-only mode with no mediation info, and empty keys. Each test starts from the
 * reset of the SDK's process-wide objects done in SdkTest. The tests wait for the init callback by
 * pumping the main looper.
 */
package com.garsavan

import com.garsavan.internal.di.DependencyContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class InitializationTest : SdkTest() {

    @Test
    fun fullModeReachesTrialThenCachesTheResult() {
        val response = initialize()

        assertEquals(GarsavanSmartFloors(GarsavanUserGroup.TRIAL, isSuccess = true), response.smartFloors)
        assertEquals("user-1", response.internalUserId)
        assertTrue(DependencyContainer.applovinSdk.isInitialized)
        assertEquals("user-1", DependencyContainer.applovinSdk.settings.userIdentifier)
        // The init call, the ads configuration, and the interstitial and rewarded pre-fetches.
        pumpUntil("pre-fetches") { backend.configCalls.size == 4 }
        assertEquals(listOf("adunits_applovin", "ads_configuration"), backend.configCalls.take(2))

        // A second initialize in the same test gives an equal response, and the count of config
        // calls stays at four, so the later call fetches nothing.
        assertEquals(response, initialize())
        assertEquals(4, backend.configCalls.size)
        flushEvents()
        assertTrue("sdkInitializeAttempt" in eventTypes())
    }

    @Test
    fun holdoutFromTheConfigService() {
        configure("inHoldout" to flag(true))

        assertEquals(GarsavanSmartFloors(GarsavanUserGroup.HOLDOUT, isSuccess = true), initialize().smartFloors)
        assertEquals(listOf("adunits_applovin", "ads_configuration"), backend.configCalls)
    }

    @Test
    fun refusedKeyEndsInHoldoutWithTheFailedEvent() {
        val refusing = GarsavanInitConfig("wrong-key", "test-app")
        var response: GarsavanInitResponse? = null
        GarsavanSdk.initialize(app, refusing, mediationInfo) { response = it }
        pumpUntil("onInit", 30_000) { response != null }

        assertEquals(GarsavanSmartFloors(GarsavanUserGroup.HOLDOUT, isSuccess = false), response!!.smartFloors)
        // The config was built without a user id, so the id checked here (36 characters long) is
        // the one the config object itself holds.
        assertEquals(36, response!!.internalUserId.length)
        assertTrue(backend.configCalls.isEmpty())
        assertEquals(refusing.internalUserId, response!!.internalUserId)
        flushEvents()
        assertTrue(backend.events.isEmpty()) // the ingestion refuses the wrong key too
        // The backend answers 401 to the wrong key, so the flush delivers nothing and the failed
        // event stays in the client's queue.
        assertTrue(DependencyContainer.eventsApiClient.eventQueue.values.any { it.eventType == "sdkInitializeFailed" })
    }

    @Test
    fun analyticsOnlyAnswersAtOnceAndKeepsAdsClosed() {
        assertThrows(IllegalStateException::class.java) { GarsavanSdk.ads }

        var response: GarsavanInitResponse? = null
        GarsavanSdk.initialize(app, initConfig, null) { response = it }

        // With null mediation info the callback has already run when initialize returns, so the
        // response is read without pumping and carries no smart floors.
        assertNull(response!!.smartFloors)
        assertEquals("user-1", response!!.internalUserId)
        GarsavanSdk.analytics
        val error = assertThrows(IllegalStateException::class.java) { GarsavanSdk.ads }
        assertTrue(error.message!!.startsWith("`GarsavanSdk.Ads` cannot be accessed before initialization"))
    }

    @Test
    fun emptyKeysAreRefusedBeforeAnythingIsBuilt() {
        assertThrows(IllegalArgumentException::class.java) {
            GarsavanSdk.initialize(app, GarsavanInitConfig("", "test-app"), mediationInfo, null)
        }
        assertThrows(IllegalArgumentException::class.java) {
            GarsavanSdk.initialize(app, GarsavanInitConfig(API_KEY, ""), mediationInfo, null)
        }
        // Neither refused call left analytics set up, so the key checks run before the container
        // is built.
        assertThrows(IllegalStateException::class.java) { GarsavanSdk.analytics }
    }
}
