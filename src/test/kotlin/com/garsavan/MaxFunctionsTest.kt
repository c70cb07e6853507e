/*
 * Exercises the max helper reached through GarsavanSdk.ads once init has run. The tests check that
 * privacy flags, extra parameters, muting, tablet detection, the adaptive banner height, the
 * mediation debugger and the consent flow reach the AppLovin instance held by DependencyContainer.
 * One test sets DependencyContainer.currentActivityProvider, so the @After hook clears it before
 * the next test runs.
 */
package com.garsavan

import android.app.Activity
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdkConfiguration.ConsentDialogState
import com.applovin.sdk.AppLovinSdkConfiguration.ConsentFlowUserGeography
import com.garsavan.ads.GarsavanAds
import com.garsavan.internal.di.DependencyContainer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class MaxFunctionsTest : SdkTest() {

    @After
    fun dropActivityProvider() {
        DependencyContainer.currentActivityProvider = null
    }

    @Test
    fun privacySettingsReachAppLovinAndReadBack() {
        initialize()
        val max = GarsavanSdk.ads.max
        assertFalse(max.isUserConsentSet())

        // The flags are set through the static GarsavanAds.privacySettings with the app context,
        // not through max, yet max reads them back.
        GarsavanAds.privacySettings.setHasUserConsent(true, app)
        GarsavanAds.privacySettings.setDoNotSell(true, app)

        assertTrue(max.hasUserConsent())
        assertTrue(max.isUserConsentSet())
        assertTrue(AppLovinPrivacySettings.isDoNotSell())
    }

    @Test
    fun maxFunctionsAfterInit() {
        var response: GarsavanInitResponse? = null
        GarsavanSdk.initialize(app, initConfig, mediationInfo) { response = it }
        val max = GarsavanSdk.ads.max
        assertFalse(max.isSuccessfullyInitialized) // AppLovin's init callback waits on the main looper
        pumpUntil("onInit") { response != null }
        assertTrue(max.isSuccessfullyInitialized)

        assertEquals("US", max.getCountryCode())
        assertEquals(ConsentFlowUserGeography.OTHER, max.getConsentFlowUserGeography())
        assertEquals(ConsentDialogState.DOES_NOT_APPLY, max.getConsentDialogState())
        val applovin = DependencyContainer.applovinSdk
        max.setExtraParameter("key", "value")
        assertEquals("value", applovin.settings.extraParameters["key"])
        max.isMuted = true
        assertTrue(applovin.settings.isMuted && max.isMuted)
        assertFalse(max.isTablet())
        // The +xlarge qualifier gives the Robolectric configuration an extra-large screen, which
        // isTablet then reports as true.
        RuntimeEnvironment.setQualifiers("+xlarge")
        assertTrue(max.isTablet())
        // 403.9 is truncated to 403: 403 * 50 / 320 = 62 (404 would give 63).
        assertEquals(62.0, max.getAdaptiveBannerHeight(403.9), 0.0)
        max.showMediationDebugger()
        assertEquals(1, applovin.mediationDebuggerShows)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // showCmpForExistingUser takes its activity from this provider; the next test shows the
        // call refused with IllegalArgumentException when no provider is set.
        DependencyContainer.currentActivityProvider = { activity }
        max.showCmpForExistingUser()
        assertSame(activity, applovin.cmpService.lastCmpActivity)
    }

    @Test
    fun cmpWithoutAnActivityIsRefused() {
        initialize()

        assertThrows(IllegalArgumentException::class.java) { GarsavanSdk.ads.max.showCmpForExistingUser() }
        // The refusal comes before the CMP service is reached, so no activity is recorded there.
        assertNull(DependencyContainer.applovinSdk.cmpService.lastCmpActivity)
    }
}
