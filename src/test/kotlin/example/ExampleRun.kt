/*
 * Runs the SDK end to end the way a game calls it, printing every callback and the events the
 * backend received; it asserts nothing, so a failure shows only as missing lines. Each callback
 * appends to a shared log through say. waitFor pumps the main looper until a line containing the
 * expected text appears or 30 seconds pass, then goes on either way. The class does not extend
 * SdkTest, so it sets up the backend, the endpoint property and the fills by hand.
 */
package example

import android.app.Activity
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import backend.BackendServer
import com.applovin.mediation.MaxFillTable
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.unity_bridge.UnityBridge
import com.unity3d.player.UnityPlayer
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A short run of the SDK the way a Unity game drives it, with Robolectric as the Android host: the
 * backend replacement, an AppLovin stand-in fill, an activity, then init, an interstitial, a
 * banner, an analytics event and the app's pause. Prints every callback and what the backend got.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    /**
     * waitFor searches these lines, so the prefixes passed to say are what the waits match on.
     */
    private val log = mutableListOf<String>()

    private fun say(line: String) {
        println(line)
        log += line
    }

    private fun waitFor(text: String) {
        val end = System.currentTimeMillis() + 30_000
        // Nothing fails on timeout: after 30 seconds the run continues whether or not the text
        // arrived.
        while (log.none { text in it } && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun run() {
        val backend = BackendServer(File("stubs/backend/config.json"), "example-key").start()
        System.setProperty("garsavan.endpoint", backend.url)
        MaxFillTable.fill("inter-high", 0.004, "ExampleNetwork", click = true)
        MaxFillTable.fill("banner-unit", 0.001, "ExampleNetwork")
        val app = RuntimeEnvironment.getApplication()
        // ProcessLifecycleOwner is normally started by the lifecycle-process startup initializer.
        // Here its internal init method is called by reflection so the process lifecycle follows
        // the activity, which the pause at the end relies on.
        ProcessLifecycleOwner::class.java.getMethod("init\$lifecycle_process_release", android.content.Context::class.java)
            .invoke(null, app)
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        UnityPlayer.currentActivity = controller.get()

        UnityBridge.initialize(
            """{"apiKey": "example-key", "appId": "example-app", "userId": "player-7"}""",
            """{"mediationType": "MAX", "key": "example-max-key"}""",
        ) { say("onInit: $it") }
        // Every later step needs init to have finished, so the run waits for the onInit line
        // first.
        waitFor("onInit")

        UnityBridge.loadInterstitial("publisher-inter", object : GarsavanAdsLoadCallback {
            override fun onAdLoadSuccess(ad: GarsavanAd) = say("interstitial onAdLoadSuccess: $ad")
            override fun onAdLoadFailed(error: GarsavanAdError) = say("interstitial onAdLoadFailed: $error")
        })
        // This prefix matches both onAdLoadSuccess and onAdLoadFailed, so the run goes on after
        // either one.
        waitFor("interstitial onAdLoad")
        say("isInterstitialReady: ${UnityBridge.isInterstitialReady("publisher-inter")}")
        UnityBridge.showInterstitial("publisher-inter", "level_end", null, object : GarsavanAdsShowCallback {
            override fun onAdShowSuccess(ad: GarsavanAd) = say("interstitial onAdShowSuccess")
            override fun onAdShowFailed(ad: GarsavanAd, error: GarsavanAdError) = say("interstitial onAdShowFailed: $error")
            override fun onAdRevenuePaid(ad: GarsavanAd) = say("interstitial onAdRevenuePaid: ${ad.revenue}")
            override fun onAdClicked(ad: GarsavanAd) = say("interstitial onAdClicked")
            override fun onAdRewarded(ad: GarsavanAd) = say("interstitial onAdRewarded")
            override fun onAdHidden(ad: GarsavanAd) = say("interstitial onAdHidden")
        })
        Thread.sleep(300) // the show's collectors subscribe on the SDK's own threads
        waitFor("interstitial onAdHidden")

        UnityBridge.createBannerWithPosition("banner-unit", "BottomCenter", object : GarsavanAdsAdViewCallback {
            override fun onAdLoadSuccess(ad: GarsavanAd) = say("banner onAdLoadSuccess: $ad")
            override fun onAdLoadFailed(error: GarsavanAdError) = say("banner onAdLoadFailed: $error")
            override fun onAdRevenuePaid(ad: GarsavanAd) = say("banner onAdRevenuePaid: ${ad.revenue}")
            override fun onAdClicked(ad: GarsavanAd) = say("banner onAdClicked")
        })
        waitFor("banner onAdRevenuePaid")

        UnityBridge.logCustomEvent("levelUp", """{"level": 2}""")
        // The short sleep gives the custom event time to be queued before the pause triggers the
        // flush.
        Thread.sleep(200)
        controller.pause()
        // ProcessLifecycleOwner posts its app-level pause and stop with a 700 ms delay, so the
        // looper clock is moved by that much to let the background transition, and the flush tied
        // to it, happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        val end = System.currentTimeMillis() + 15_000
        // eventType is compared as raw JSON text, hence the quotes around levelUp; the delivery
        // gets up to 15 seconds.
        while (backend.events.none { it["eventType"].toString() == "\"levelUp\"" } && System.currentTimeMillis() < end) {
            Thread.sleep(50)
        }
        println("The backend replacement received ${backend.events.size} events:")
        // Each event is printed without its environmentAttributes entry.
        backend.events.forEach { println("  " + it.filterKeys { key -> key != "environmentAttributes" }) }
        backend.stop()
    }
}
