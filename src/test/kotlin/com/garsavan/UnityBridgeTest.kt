package com.garsavan

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxFillTable
import com.applovin.sdk.AppLovinSdkUtils
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.util.GarsavanLogger
import com.garsavan.unity_bridge.UnityBridge
import com.unity3d.player.UnityPlayer
import kotlinx.serialization.SerializationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog

class UnityBridgeTest : SdkTest() {
    private lateinit var activity: Activity

    @Before
    fun setActivity() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The init test below checks that the container's activity provider hands back this same
        // activity object.
        UnityPlayer.currentActivity = activity
    }

    private fun initFromJson(mediationJson: String?): GarsavanInitResponse {
        var response: GarsavanInitResponse? = null
        UnityBridge.initialize("""{"apiKey": "$API_KEY", "appId": "test-app", "userId": "unity-user"}""", mediationJson) { response = it }
        pumpUntil("onInit") { response != null }
        return response!!
    }

    /**
     * Banner and MREC creation needs an ad-view callback; this one ignores every event.
     */
    private val noCallback = object : GarsavanAdsAdViewCallback {
        override fun onAdLoadSuccess(ad: GarsavanAd) {}
        override fun onAdLoadFailed(error: GarsavanAdError) {}
        override fun onAdRevenuePaid(ad: GarsavanAd) {}
        override fun onAdClicked(ad: GarsavanAd) {}
    }

    @Test
    fun initializeFromJson() {
        // Bad init JSON is refused by kind: a blank string with IllegalArgumentException, broken
        // JSON with SerializationException, and a missing or null apiKey with
        // IllegalStateException.
        assertThrows(IllegalArgumentException::class.java) { UnityBridge.initialize("", null) {} }
        assertThrows(SerializationException::class.java) { UnityBridge.initialize("{apiKey", null) {} }
        assertThrows(IllegalStateException::class.java) { UnityBridge.initialize("""{"appId": "a"}""", null) {} }
        assertThrows(IllegalStateException::class.java) { UnityBridge.initialize("""{"apiKey": null, "appId": "a"}""", null) {} }
        // None of the refused calls reached setup, so analytics is still closed.
        assertThrows(IllegalStateException::class.java) { GarsavanSdk.analytics }

        // A null MAX key leads to analytics-only mode, so there are no smart floors.
        assertNull(initFromJson("""{"mediationType": "MAX", "key": null}""").smartFloors)
        // startHost is called by hand to reset the SDK singletons and start a fresh backend, so a
        // full-mode init can follow in the same test.
        startHost()
        // extraInformation is accepted as a nested JSON object.
        val response = initFromJson("""{"mediationType": "MAX", "key": "max-key", "extraInformation": {"a": "b"}}""")

        assertEquals(GarsavanSmartFloors(GarsavanUserGroup.TRIAL, true), response.smartFloors)
        assertEquals("unity-user", response.internalUserId)
        assertSame(activity, DependencyContainer.currentActivityProvider!!.invoke())
    }

    @Test
    fun bannersAndMrecsAreLaidOverTheActivity() {
        MaxFillTable.fill("banner-unit", 0.001, "NetA")
        initFromJson("""{"mediationType": "MAX", "key": "max-key"}""")
        // Bottom alone is not an accepted position name and throws IllegalStateException;
        // BottomCenter below is accepted.
        assertThrows(IllegalStateException::class.java) { UnityBridge.createBannerWithPosition("banner-unit", "Bottom", noCallback) }

        UnityBridge.createBannerWithPosition("banner-unit", "BottomCenter", noCallback)
        UnityBridge.createMrecWithCoords("mrec-unit", 10.0, 20.0, noCallback)
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        // Containers without children are filtered out. The two left are the banner's and the
        // MREC's, in the order they were created.
        val containers = (0 until content.childCount).map { content.getChildAt(it) as ViewGroup }.filter { it.childCount > 0 }
        assertEquals(2, containers.size)
        val banner = containers[0].getChildAt(0).layoutParams as FrameLayout.LayoutParams
        // BottomCenter maps to bottom gravity with horizontal centering.
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, banner.gravity)
        val mrecView = containers[1].getChildAt(0)
        val mrec = mrecView.layoutParams as FrameLayout.LayoutParams
        // The MREC gets the 300 by 250 dp size, and the given coordinates become its left and top
        // margins; every value is converted with AppLovinSdkUtils.dpToPx on the activity.
        assertEquals(listOf(300, 250, 10, 20).map { AppLovinSdkUtils.dpToPx(activity, it) }, listOf(mrec.width, mrec.height, mrec.leftMargin, mrec.topMargin))

        UnityBridge.setBannerWidth("banner-unit", 200f)
        assertEquals(AppLovinSdkUtils.dpToPx(activity, 200), containers[0].getChildAt(0).layoutParams.width)
        // A colour string that cannot be parsed does not throw; the test only needs the call to
        // return.
        UnityBridge.setBannerBackgroundColor("banner-unit", "not-a-colour")
        UnityBridge.showBanner("banner-unit")
        // A manual load of a banner that auto-refreshes logs exactly one warning under the
        // Garsavan/UnityBanners tag instead of failing.
        UnityBridge.loadBanner("banner-unit")
        val warnings = ShadowLog.getLogsForTag("Garsavan/UnityBanners").map { it.msg }.filter { "auto-refresh" in it }
        assertEquals(listOf("You must stop auto-refresh if you want to manually load ads."), warnings)
        UnityBridge.hideMrec("mrec-unit")
        assertEquals(View.GONE, mrecView.visibility)
        UnityBridge.showMrec("mrec-unit")
        assertEquals(View.VISIBLE, mrecView.visibility)
        // With the stub's formula, 320 * 50 / 320 = 50, which is the lower clamp, so 50 is the
        // least this can return.
        assertTrue(UnityBridge.getAdaptiveBannerHeight(320.0) >= 50.0)

        UnityBridge.destroyMrec("mrec-unit")
        // Destroying the MREC hides its whole container, while the banner's container stays
        // visible.
        assertEquals(View.GONE, containers[1].visibility)
        assertEquals(View.VISIBLE, containers[0].visibility)
    }

    @Test
    fun analyticsFullscreenAndMaxCallsReachTheSdk() {
        MaxFillTable.fill("inter-high", 0.004, "NetA")
        initFromJson("""{"mediationType": "MAX", "key": "max-key"}""")

        // The custom event's parameters go in as a JSON string.
        UnityBridge.logCustomEvent("levelUp", """{"level": 3}""")
        var loaded: GarsavanAd? = null
        UnityBridge.loadInterstitial("publisher-inter", object : GarsavanAdsLoadCallback {
            override fun onAdLoadSuccess(ad: GarsavanAd) { loaded = ad }
            override fun onAdLoadFailed(error: GarsavanAdError) {}
        })
        pumpUntil("load") { loaded != null }
        assertTrue(UnityBridge.isInterstitialReady("publisher-inter"))
        // Each round flushes again before checking, since the event may reach the queue after an
        // earlier flush.
        pumpUntil("custom event") { flushEvents(); "levelUp" in eventTypes() }

        UnityBridge.setMuted(true)
        assertTrue(UnityBridge.isMuted())
        assertEquals("US", UnityBridge.getCountryCode())
        assertTrue(UnityBridge.isSuccessfullyInitialized())
        UnityBridge.setHasUserConsent(true)
        assertTrue(GarsavanSdk.ads.max.hasUserConsent())
        // This clears the global GarsavanLogger.enableLogs flag; logging is turned back on right
        // after so that later tests still log.
        UnityBridge.setLogEnabled(false)
        assertFalse(GarsavanLogger.enableLogs)
        UnityBridge.setLogEnabled(true)
    }
}
