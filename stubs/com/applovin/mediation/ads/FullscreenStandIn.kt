// Stand-in for the AppLovin MAX SDK (not served by any registry): shared load/show behaviour of
// the stand-in MaxInterstitialAd and MaxRewardedAd, driven by MaxFillTable.
package com.applovin.mediation.ads

import android.app.Activity
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxFillTable
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.StandInMaxAd
import com.applovin.mediation.StandInMaxError
import com.applovin.mediation.StandInMaxReward
import com.applovin.mediation.postToMain

/**
 * Imitates MAX full-screen ads without any UI: loadAd fills from MaxFillTable, and showAd ignores
 * customData and activity, queuing displayed, revenue, an optional click, a fixed reward
 * ("reward", 1) and hidden all at once, whereas the SDK shows an ad and sends hidden only when the
 * user closes it.
 */
abstract class FullscreenStandIn internal constructor(
    val adUnitId: String,
    private val format: MaxAdFormat,
) {
    @Volatile
    internal var listener: MaxAdListener? = null

    @Volatile
    private var revenueListener: MaxAdRevenueListener? = null

    @Volatile
    var isReady: Boolean = false
        private set

    @Volatile
    private var loadedAd: StandInMaxAd? = null

    @Volatile
    private var loadedEntry: MaxFillTable.Entry? = null

    private val extras = LinkedHashMap<String, String?>()
    private val localExtras = LinkedHashMap<String, Any?>()

    val extraParameters: Map<String, String?>
        get() = synchronized(extras) { extras.toMap() }

    val localExtraParameters: Map<String, Any?>
        get() = synchronized(localExtras) { localExtras.toMap() }

    fun setRevenueListener(listener: MaxAdRevenueListener?) {
        revenueListener = listener
    }

    fun setExtraParameter(key: String, value: String?) {
        synchronized(extras) { extras[key] = value }
    }

    fun setLocalExtraParameter(key: String, value: Any?) {
        synchronized(localExtras) { localExtras[key] = value }
    }

    fun loadAd() {
        postToMain {
            val entry = MaxFillTable.entry(adUnitId)
            if (entry == null) {
                isReady = false
                loadedAd = null
                loadedEntry = null
                listener?.onAdLoadFailed(adUnitId, StandInMaxError("No fill", MaxFillTable.LOAD_LATENCY_MILLIS))
            } else {
                val ad = StandInMaxAd.of(adUnitId, format, entry, placement = null)
                loadedAd = ad
                loadedEntry = entry
                isReady = true
                listener?.onAdLoaded(ad)
            }
        }
    }

    fun showAd(placement: String?, customData: String?, activity: Activity?) {
        val ad = loadedAd
        val entry = loadedEntry
        if (!isReady || ad == null || entry == null) {
            val failedAd = StandInMaxAd.of(adUnitId, format, MaxFillTable.entry(adUnitId), placement)
            postToMain { listener?.onAdDisplayFailed(failedAd, StandInMaxError("Ad not ready", 0L)) }
            return
        }
        isReady = false
        loadedAd = null
        loadedEntry = null
        val shown = ad.withPlacement(placement)
        postToMain { listener?.onAdDisplayed(shown) }
        postToMain { revenueListener?.onAdRevenuePaid(shown) }
        if (entry.click) {
            postToMain { listener?.onAdClicked(shown) }
        }
        if (format === MaxAdFormat.REWARDED) {
            postToMain { (listener as? MaxRewardedAdListener)?.onUserRewarded(shown, StandInMaxReward("reward", 1)) }
        }
        postToMain { listener?.onAdHidden(shown) }
    }
}
