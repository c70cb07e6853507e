/*
 * Runs the banner and MREC views end to end. Each test initializes the SDK, makes units fill
 * through MaxFillTable.fill, and loads a view from GarsavanSdk.ads. It then checks two things: the
 * labels the recording listener adds to calls and ads, and the events the backend holds after
 * flushEvents. After each test, awaitTrackedEvents waits until the backend's ad events at least
 * match the recorded listener calls in number. The max extension reads the MaxAdView that a
 * GarsavanAdView holds as its first child.
 */
package com.garsavan

import android.os.Looper
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewConfiguration.AdaptiveType
import com.applovin.mediation.MaxFillTable
import com.applovin.mediation.ads.MaxAdView
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdView
import com.garsavan.ads.GarsavanAdsAdViewCallback
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AdViewTest : SdkTest() {
    /**
     * Ordered labels of every listener callback; a failure also carries the error message and ad
     * unit, e.g. "failed: Banner ad load failed: No fill / empty-unit".
     */
    private val calls = mutableListOf<String>()
    /**
     * Holds ads from the success, revenue and click callbacks in call order, so ads.last() is the
     * latest of those.
     */
    private val ads = mutableListOf<GarsavanAd>()

    private val listener = object : GarsavanAdsAdViewCallback {
        override fun onAdLoadSuccess(ad: GarsavanAd) = record("loaded", ad)
        // A failure adds only to calls, so calls and ads differ in length once a load fails.
        override fun onAdLoadFailed(error: GarsavanAdError) { calls += "failed: ${error.message} / ${error.adUnitId}" }
        override fun onAdRevenuePaid(ad: GarsavanAd) = record("revenue", ad)
        override fun onAdClicked(ad: GarsavanAd) = record("clicked", ad)
    }

    private fun record(call: String, ad: GarsavanAd) {
        calls += call
        ads += ad
    }

    /** Every listener call has its tracked event: wait for them, so none runs into the next test. */
    @After
    fun awaitTrackedEvents() {
        // Each listener call pairs with one of these types; a failed load's single call pairs with
        // its unfilled bidResponse.
        val adEvents = listOf("bidResponse", "estimatedAdRevenue", "adClicked")
        pumpUntil("tracked events") {
            flushEvents()
            // Uses >= so extra tracked events still pass; e.g. loaded, revenue, clicked need at
            // least three matching events.
            eventTypes().count { it in adEvents } >= calls.size
        }
    }

    /**
     * Null until a load adds a child; otherwise child 0 is cast to MaxAdView.
     */
    private val GarsavanAdView.max: MaxAdView? get() = if (childCount == 0) null else getChildAt(0) as MaxAdView

    /** Flushes until the backend replacement holds [count] events of [type]; returns them. */
    private fun events(type: String, count: Int = 1): List<JsonObject> {
        pumpUntil("$count $type events") {
            flushEvents()
            eventTypes().count { it == type } >= count
        }
        // Returns every event of the type, not only count of them, so a caller's .single() also
        // proves no duplicate arrived; an event without eventType fails on !!.
        return backend.events.filter { it["eventType"]!!.jsonPrimitive.content == type }
    }

    /**
     * Null when the key is absent or JSON null; a JSON boolean or number comes back as text, e.g.
     * false as "false".
     */
    private fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.contentOrNull

    /** Load, fill, revenue and click through the listener and the backend; returns the session request id. */
    private fun loadFillAndClick(view: GarsavanAdView, unit: String, format: String): String {
        view.setListener(listener)
        // The placement is set before load, so it appears in every event of this load.
        view.setPlacement("bars_top")
        view.load()
        // Waits for revenue, which the assertion below shows comes after loaded, before the child
        // view is clicked.
        pumpUntil("revenue") { "revenue" in calls }
        // performClick on the MaxAdView child drives the onAdClicked callback.
        view.max!!.performClick()
        pumpUntil("click") { "clicked" in calls }

        // An exact list also proves that no extra or repeated callback fired.
        assertEquals(listOf("loaded", "revenue", "clicked"), calls)
        ads.forEach {
            assertEquals(unit, it.adUnitId)
            assertEquals("Net", it.networkName)
            // Each caller fills its unit at 0.002 with network "Net", so every ad reports that
            // revenue and network.
            assertEquals(0.002, it.revenue!!, 0.0)
            assertEquals(format, it.adFormat)
        }
        val bid = events("bidResponse").single()
        val revenue = events("estimatedAdRevenue").single()
        val click = events("adClicked").single()
        for (event in listOf(bid, revenue, click)) {
            assertEquals(format, event.text("adFormat"))
            assertEquals(unit, event.text("cpmFloorAdUnitId"))
            assertEquals("Net", event.text("adSource"))
            // Boolean fields are read back as their text, "false" and "true".
            assertEquals("false", event.text("isHoldout"))
            assertEquals("true", event.text("isInitSuccess"))
            assertEquals("bars_top", event.text("placementTag"))
        }
        assertEquals(format, bid.text("placementFormat"))
        assertEquals(format, revenue.text("placementFormat"))
        assertEquals("true", bid.text("isFilled"))
        // The filled revenue 0.002 appears as the winning bid and as the revenue total.
        assertEquals("0.002", bid.text("winningBidValue"))
        assertEquals("0.002", revenue.text("totalAmount"))
        assertEquals("US", bid.text("mediationCountryCode"))
        assertEquals("US", revenue.text("mediationCountryCode"))
        // Bid, revenue and click events must share one requestId and one adLoadId; the requestId
        // is returned so callers can compare it across views.
        val requestIds = listOf(bid, revenue, click).map { it.text("requestId") }.toSet()
        assertEquals(1, requestIds.size)
        assertEquals(1, listOf(bid, revenue, click).map { it.text("adLoadId") }.toSet().size)
        return requestIds.single()!!
    }

    @Test
    fun bannerLoadsFillsPaysAndClicks() {
        initialize()
        MaxFillTable.fill("banner-unit", 0.002, "Net")
        val view = GarsavanSdk.ads.createBannerAdView("banner-unit")

        val requestId = loadFillAndClick(view, "banner-unit", "BANNER")

        assertEquals(MaxAdFormat.BANNER, view.max!!.format)
        // Banners use the anchored adaptive type, while the MREC test expects NONE.
        assertEquals(AdaptiveType.ANCHORED, view.max!!.configuration.adaptiveType)
        // The same session request id goes to every banner and MREC view.
        MaxFillTable.fill("mrec-unit", 0.002, "Net")
        // This view has the listener too, so awaitTrackedEvents also counts its calls after the
        // test.
        GarsavanSdk.ads.createMrecAdView("mrec-unit").apply { setListener(listener) }.load()
        // Two bidResponse events now exist, one per view; selecting by adFormat picks the MREC
        // one.
        val mrecBid = events("bidResponse", 2).single { it.text("adFormat") == "MREC" }
        assertEquals(requestId, mrecBid.text("requestId"))
    }

    @Test
    fun mrecLoadsFillsPaysAndClicks() {
        initialize()
        MaxFillTable.fill("mrec-unit", 0.002, "Net")
        val view = GarsavanSdk.ads.createMrecAdView("mrec-unit")

        loadFillAndClick(view, "mrec-unit", "MREC")

        assertEquals(MaxAdFormat.MREC, view.max!!.format)
        assertEquals(AdaptiveType.NONE, view.max!!.configuration.adaptiveType)
    }

    @Test
    fun noFillFailsWithTheAdUnitAndAnUnfilledBidResponse() {
        initialize()
        // empty-unit gets no MaxFillTable entry, so its load ends in "No fill".
        val view = GarsavanSdk.ads.createBannerAdView("empty-unit")
        view.setListener(listener)
        view.load()
        pumpUntil("onAdLoadFailed") { calls.isNotEmpty() }

        assertEquals(listOf("failed: Banner ad load failed: No fill / empty-unit"), calls)
        val bid = events("bidResponse").single()
        assertEquals("false", bid.text("isFilled"))
        assertEquals("Banner ad load failed: No fill", bid.text("unfilledReason"))
        assertEquals("empty-unit", bid.text("cpmFloorAdUnitId"))
        assertEquals("BANNER", bid.text("adFormat"))
        // No network filled, so adSource is absent or null.
        assertNull(bid.text("adSource"))
    }

    @Test
    fun destroyRemovesAndDestroysTheMaxViewAndSilencesIt() {
        initialize()
        MaxFillTable.fill("banner-unit", 0.002, "Net")
        val view = GarsavanSdk.ads.createBannerAdView("banner-unit")
        view.setListener(listener)
        view.load()
        pumpUntil("revenue") { "revenue" in calls }
        val max = view.max!!

        view.destroy()
        // Waits for the child to go, since the removal is checked after destroy returns rather
        // than at once.
        pumpUntil("destroy") { view.childCount == 0 }
        assertTrue(max.isDestroyed)
        // A click on the destroyed view must add nothing to calls; the last assertion checks this.
        max.performClick()
        // A load destroyed before the stand-in answers gives no callback either.
        view.load()
        view.destroy()
        // Idling the main looper runs pending callbacks, so a late one from the second load would
        // show up in calls.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, view.childCount)
        // Only the first load's two calls remain: there is no click and no callback from the
        // second load.
        assertEquals(listOf("loaded", "revenue"), calls)
    }

    @Test
    fun settersReachTheMaxViewOnlyAfterTheFirstLoad() {
        initialize()
        MaxFillTable.fill("banner-unit", 0.002, "Net")
        val view = GarsavanSdk.ads.createBannerAdView("banner-unit")
        view.setListener(listener)
        // Before the first load these only log; nothing is kept for the load.
        view.setCustomData("early")
        view.setExtraParameterForKey("early", "1")
        view.setLocalExtraParameterForKey("early", 1)
        view.stopAutoRefresh()
        view.setPlacement("home")
        view.load()
        pumpUntil("first load") { "loaded" in calls }
        val first = view.max!!
        // The first MAX view shows none of the early values, and auto refresh stays on despite the
        // early stopAutoRefresh.
        assertNull(first.customData)
        assertTrue(first.extraParameters.isEmpty() && first.localExtraParameters.isEmpty())
        assertTrue(first.isAutoRefreshEnabled)
        // The early placement "home" did reach the ad, unlike the other early setters.
        assertEquals("home", ads.last().placementTag)

        view.setCustomData("data")
        view.setExtraParameterForKey("key", "value")
        view.setLocalExtraParameterForKey("local", 7)
        view.stopAutoRefresh()
        view.setPlacement("shop")
        // Auto refresh going off marks that the setter calls have reached the view; the test waits
        // for it instead of reading at once.
        pumpUntil("setters") { !first.isAutoRefreshEnabled }
        assertEquals("data", first.customData)
        // Besides the caller's key, the view carries allow_pause_auto_refresh_immediately =
        // "true", and nothing else.
        assertEquals(mapOf("key" to "value", "allow_pause_auto_refresh_immediately" to "true"), first.extraParameters)
        assertEquals(mapOf<String, Any?>("local" to 7), first.localExtraParameters)
        assertEquals("home", first.placement) // the placement waits for the next load
        view.startAutoRefresh()
        pumpUntil("startAutoRefresh") { first.isAutoRefreshEnabled }

        // The second load replaces the view: first is destroyed, one child remains, and the new
        // child carries placement "shop".
        view.load()
        pumpUntil("second load") { calls.count { it == "loaded" } == 2 }
        assertTrue(first.isDestroyed)
        assertEquals(1, view.childCount)
        assertEquals("shop", view.max!!.placement)
        assertEquals("shop", ads.last().placementTag)
        assertFalse(view.max === first)
    }
}
