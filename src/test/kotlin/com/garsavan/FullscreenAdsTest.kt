/*
 * Tests loading and showing interstitial and rewarded ads through GarsavanSdk.ads. A test may
 * first change the remote configuration with configure or adsConfiguration, then sets MaxFillTable
 * fills and initializes. load() and show() drive the SDK and wait for their callback objects to
 * record an outcome. The publisher ids passed to load differ from the units that actually fill
 * (inter-high, inter-low, rewarded-high, rewarded-low), except for holdout users. Backend results
 * are checked through bidResponse summaries of the form unit:isFilled.
 */
package com.garsavan

import android.app.Activity
import com.applovin.mediation.MaxFillTable
import com.applovin.mediation.ads.MaxRewardedAd
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class FullscreenAdsTest : SdkTest() {
    /**
     * Lazy, so the activity is built only when a test first uses it.
     */
    private val activity: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    private class Loaded : GarsavanAdsLoadCallback {
        var ad: GarsavanAd? = null
        var error: GarsavanAdError? = null
        override fun onAdLoadSuccess(ad: GarsavanAd) { this.ad = ad }
        override fun onAdLoadFailed(error: GarsavanAdError) { this.error = error }
    }

    private class Shown : GarsavanAdsShowCallback {
        /**
         * Holds callback labels in arrival order; a failure adds "failed" and keeps the error.
         */
        val calls = mutableListOf<String>()
        var ad: GarsavanAd? = null
        var error: GarsavanAdError? = null
        override fun onAdShowSuccess(ad: GarsavanAd) { calls += "success"; this.ad = ad }
        override fun onAdShowFailed(ad: GarsavanAd, error: GarsavanAdError) { calls += "failed"; this.error = error }
        override fun onAdRevenuePaid(ad: GarsavanAd) { calls += "revenue" }
        override fun onAdClicked(ad: GarsavanAd) { calls += "clicked" }
        override fun onAdRewarded(ad: GarsavanAd) { calls += "rewarded" }
        override fun onAdHidden(ad: GarsavanAd) { calls += "hidden" }
    }

    private fun load(adUnitId: String = "publisher-inter", rewarded: Boolean = false): Loaded {
        val loaded = Loaded()
        // The rewarded flag picks loadRewarded instead of loadInterstitial; the default unit is
        // publisher-inter.
        if (rewarded) GarsavanSdk.ads.loadRewarded(adUnitId, loaded) else GarsavanSdk.ads.loadInterstitial(adUnitId, loaded)
        // Waits until either outcome has been recorded.
        pumpUntil("load") { loaded.ad != null || loaded.error != null }
        return loaded
    }

    private fun show(adUnitId: String? = null, rewarded: Boolean = false): Shown {
        val shown = Shown()
        if (rewarded) {
            // Placement "placement-1" and custom data "custom" are fixed; a null adUnitId is
            // passed by default.
            GarsavanSdk.ads.showRewarded(activity, adUnitId, "placement-1", "custom", shown)
        } else {
            GarsavanSdk.ads.showInterstitial(activity, adUnitId, "placement-1", "custom", shown)
        }
        Thread.sleep(300) // the show flow's collectors subscribe on the SDK's own threads
        // A show ends with "hidden" on success or "failed" otherwise.
        pumpUntil("show end") { "hidden" in shown.calls || "failed" in shown.calls }
        return shown
    }

    /**
     * Renders each bidResponse as unit:isFilled, e.g. "inter-high:true"; the isFilled primitive
     * prints its boolean unquoted.
     */
    private fun bidResponses(): List<String> = backend.events.filter { it["eventType"]!!.jsonPrimitive.content == "bidResponse" }
        .map { "${it["cpmFloorAdUnitId"]!!.jsonPrimitive.content}:${it["isFilled"]}" }

    /**
     * Wraps raw JSON under the ads_configuration key for configure.
     */
    private fun adsConfiguration(json: String) = configure("ads_configuration" to Json.parseToJsonElement(json))

    @Test
    fun interstitialLoadsTheBackendsAdUnitsAndShowsTheHighestCpm() {
        MaxFillTable.fill("inter-high", 0.004, "NetA", click = true)
        MaxFillTable.fill("inter-low", 0.002, "NetB")
        initialize()
        // Nothing is ready before any load.
        assertFalse(GarsavanSdk.ads.isInterstitialReady("publisher-inter"))

        // Either filled unit may answer the first load, so both are accepted.
        assertTrue(load().ad!!.adUnitId in listOf("inter-high", "inter-low"))
        // Both units load, and each reports a filled bidResponse.
        pumpUntil("both loads") { flushEvents(); bidResponses().size == 2 }
        assertEquals(setOf("inter-high:true", "inter-low:true"), bidResponses().toSet())
        assertTrue(GarsavanSdk.ads.isInterstitialReady("publisher-inter"))
        // Ready ads win by CPM.
        assertEquals("inter-high", load().ad!!.adUnitId)

        val shown = show()
        // The order is success, revenue, clicked, hidden; the click comes from click = true in the
        // inter-high fill.
        assertEquals(listOf("success", "revenue", "clicked", "hidden"), shown.calls)
        assertEquals("inter-high", shown.ad!!.adUnitId)
        pumpUntil("show events") { flushEvents(); eventTypes().containsAll(listOf("estimatedAdRevenue", "adClicked", "adHidden")) }
        val revenue = backend.events.first { it["eventType"]!!.jsonPrimitive.content == "estimatedAdRevenue" }
        // The JSON number prints unquoted as 0.004, the higher of the two CPMs.
        assertEquals("0.004", revenue["totalAmount"].toString())
        assertEquals("placement-1", revenue["placementTag"]!!.jsonPrimitive.content)
    }

    @Test
    fun sequentialReturnsTheLastUnitAndLoadsTheFirstBehindIt() {
        // Turns parallel loading off, so the units load one after another.
        configure("isParallelLoading" to flag(false))
        MaxFillTable.fill("inter-high", 0.004, "NetA")
        MaxFillTable.fill("inter-low", 0.002, "NetB")
        initialize()

        // The callback reports inter-low; inter-high then loads behind it, which shows as its
        // filled bidResponse.
        assertEquals("inter-low", load().ad!!.adUnitId)
        pumpUntil("the high ad in the background") { flushEvents(); "inter-high:true" in bidResponses() }
        // The show still picks the higher-CPM inter-high once it is ready.
        assertEquals("inter-high", show().ad!!.adUnitId)
    }

    @Test
    fun noFillFailsTheLoadAndTheShow() {
        initialize()

        val loaded = load()
        assertEquals(GarsavanAdError("No ad available", null), loaded.error)
        val shown = show()
        assertEquals(listOf("failed"), shown.calls)
        assertEquals("Show error: No loaded INTER ad.", shown.error!!.message)
        pumpUntil("events") { flushEvents(); "adShowFailed" in eventTypes() && bidResponses().size == 2 }
        // Both configured units were tried and reported unfilled.
        assertEquals(setOf("inter-high:false", "inter-low:false"), bidResponses().toSet())
    }

    @Test
    fun holdoutUsersLoadThePublishersAdUnit() {
        configure("inHoldout" to flag(true))
        MaxFillTable.fill("publisher-inter", 0.003, "NetA")
        initialize()

        // A holdout user loads the publisher's own unit; publisher-other has no fill, so its error
        // carries that id.
        assertEquals("publisher-inter", load().ad!!.adUnitId)
        assertEquals("publisher-other", load("publisher-other").error!!.adUnitId)
        assertTrue(GarsavanSdk.ads.isInterstitialReady("publisher-inter"))
        assertFalse(GarsavanSdk.ads.isInterstitialReady("publisher-other"))
        assertEquals("publisher-inter", show("publisher-inter").ad!!.adUnitId)
    }

    @Test
    fun rewardedFallsBackToAnInterstitialThatRewardsOnHide() {
        // Turns on the rewarded-to-interstitial fallback; only an interstitial unit fills.
        adsConfiguration("""{"featureFlags": {"rewardedInterstitialFallbackEnabled": true}}""")
        MaxFillTable.fill("inter-low", 0.002, "NetB")
        initialize()

        assertEquals("INTER", load("publisher-rewarded", rewarded = true).ad!!.adFormat)
        assertTrue(GarsavanSdk.ads.isRewardedReady("publisher-rewarded"))
        // Even the fallback interstitial fires "rewarded" before "hidden".
        assertEquals(listOf("success", "revenue", "rewarded", "hidden"), show(rewarded = true).calls)
    }

    @Test
    fun rewardedShowsRewardThenHidden() {
        MaxFillTable.fill("rewarded-high", 0.01, "NetA")
        initialize()

        assertEquals("REWARD", load("publisher-rewarded", rewarded = true).ad!!.adFormat)
        assertEquals(listOf("success", "revenue", "rewarded", "hidden"), show(rewarded = true).calls)
    }

    @Test
    fun beforeAppLovinIsInitializedLoadsAndShowsFailAtOnce() {
        val activity = activity // built first: building it runs the main looper
        GarsavanSdk.initialize(app, initConfig, mediationInfo, null)

        val loaded = Loaded()
        GarsavanSdk.ads.loadInterstitial("publisher-inter", loaded)
        // The error is read with no pumping, so the load fails synchronously.
        assertEquals(GarsavanAdError("Applovin SDK is not initialized", null), loaded.error)
        val shown = Shown()
        GarsavanSdk.ads.showRewarded(activity, null, "placement-1", "custom", shown)
        assertEquals("Applovin SDK is not initialized", shown.error!!.message)
        assertFalse(GarsavanSdk.ads.isInterstitialReady("publisher-inter"))

        pumpUntil("events") { flushEvents(); eventTypes().containsAll(listOf("bidResponse", "adShowFailed")) }
        val bid = backend.events.first { it["eventType"]!!.jsonPrimitive.content == "bidResponse" }
        // The failed load also sends a bidResponse whose unfilledReason is the same message.
        assertEquals("Applovin SDK is not initialized", bid["unfilledReason"]!!.jsonPrimitive.content)
    }

    @Test
    fun formatLimitsCapShows() {
        // Caps interstitials at one show per one hour.
        adsConfiguration("""{"adFormats": {"interstitial": [{"unit": "HOURS", "amount": 1, "limit": 1}]}}""")
        MaxFillTable.fill("inter-high", 0.004, "NetA")
        initialize()
        load()
        show()
        pumpUntil("revenue logged") { flushEvents(); "estimatedAdRevenue" in eventTypes() }

        load()
        // After one show within the hour, the new load is not ready and the show fails with the
        // capping message.
        assertFalse(GarsavanSdk.ads.isInterstitialReady("publisher-inter"))
        assertEquals("AdCapping is enabled", show().error!!.message)
    }

    @Test
    fun lowCpmGoogleAdIsShownByItsShare() {
        // Sets a share of 1.0 for both formats; the Google AdMob units are the lower-CPM ones at
        // 0.001 against 0.01.
        configure("lowCpmShowPercentage" to Json.parseToJsonElement("""{"INTER": 1.0, "REWARD": 1.0}"""))
        MaxFillTable.fill("inter-high", 0.001, "Google AdMob")
        MaxFillTable.fill("inter-low", 0.01, "NetA")
        MaxFillTable.fill("rewarded-high", 0.001, "Google AdMob")
        MaxFillTable.fill("rewarded-low", 0.01, "NetA")
        initialize()
        load()
        load("publisher-rewarded", rewarded = true)
        pumpUntil("all loads") { flushEvents(); bidResponses().size == 4 }

        // With a share of 1.0, the lower-CPM Google ad is shown over the higher NetA ad in both
        // formats.
        assertEquals("inter-high", show().ad!!.adUnitId)
        assertEquals("rewarded-high", show(rewarded = true).ad!!.adUnitId)
    }

    @Test
    fun extraParametersReachTheLoadedAd() {
        MaxFillTable.fill("rewarded-high", 0.01, "NetA")
        initialize()
        load("publisher-rewarded", rewarded = true)

        // Parameters are keyed by the loaded unit id rewarded-high; the call for an unknown unit
        // must complete without error.
        GarsavanSdk.ads.setRewardedAdExtraParameter("rewarded-high", "key", "value")
        GarsavanSdk.ads.setRewardedAdLocalExtraParameter("rewarded-high", "local", 7)
        GarsavanSdk.ads.setInterstitialExtraParameter("unknown-unit", "key", "value")
        // Reads the MaxRewardedAd for rewarded-high to see what the SDK set on it.
        val maxAd = MaxRewardedAd.getInstance("rewarded-high")
        assertEquals("value", maxAd.extraParameters["key"])
        assertEquals(7, maxAd.localExtraParameters["local"])
        // The backend's request-level floor, sent under its dynamic key name.
        assertEquals("3.00", maxAd.extraParameters["floor_key"])
        // disable_auto_retries is not set on this ad.
        assertNull(maxAd.extraParameters["disable_auto_retries"])
    }
}
