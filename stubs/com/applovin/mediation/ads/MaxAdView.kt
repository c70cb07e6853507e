// Stand-in for the AppLovin MAX SDK (not served by any registry): only the members this project calls.
package com.applovin.mediation.ads

import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxAdViewConfiguration
import com.applovin.mediation.MaxFillTable
import com.applovin.mediation.StandInMaxAd
import com.applovin.mediation.StandInMaxError
import com.applovin.mediation.postToMain
import com.applovin.sdk.AppLovinSdk

/** A real View built on the application context kept by AppLovinSdk.getInstance. */
class MaxAdView(
    val adUnitId: String,
    val format: MaxAdFormat,
    val configuration: MaxAdViewConfiguration,
) : FrameLayout(AppLovinSdk.requireContext()) {
    @Volatile
    private var listener: MaxAdViewAdListener? = null

    @Volatile
    private var revenueListener: MaxAdRevenueListener? = null

    @Volatile
    private var currentPlacement: String? = null

    @Volatile
    private var currentCustomData: String? = null

    @Volatile
    private var autoRefresh = true

    @Volatile
    private var destroyed = false

    @Volatile
    private var ad: MaxAd? = null

    private val extras = LinkedHashMap<String, String?>()
    private val localExtras = LinkedHashMap<String, Any?>()

    /** Stand-in: the placement set by setPlacement. */
    val placement: String?
        get() = currentPlacement

    /** Stand-in: the custom data set by setCustomData. */
    val customData: String?
        get() = currentCustomData

    /** Stand-in: extra parameters set so far. */
    val extraParameters: Map<String, String?>
        get() = synchronized(extras) { extras.toMap() }

    /** Stand-in: local extra parameters set so far. */
    val localExtraParameters: Map<String, Any?>
        get() = synchronized(localExtras) { localExtras.toMap() }

    /** Stand-in: true until stopAutoRefresh, true again after startAutoRefresh. */
    val isAutoRefreshEnabled: Boolean
        get() = autoRefresh

    /** Stand-in: true once destroy was called. */
    val isDestroyed: Boolean
        get() = destroyed

    /** Stand-in: the ad of the last successful load, or null. */
    val loadedAd: MaxAd?
        get() = ad

    fun setListener(listener: MaxAdViewAdListener?) {
        this.listener = listener
    }

    fun setRevenueListener(listener: MaxAdRevenueListener?) {
        revenueListener = listener
    }

    fun setPlacement(placement: String?) {
        currentPlacement = placement
    }

    fun setCustomData(customData: String?) {
        currentCustomData = customData
    }

    fun setExtraParameter(key: String, value: String?) {
        synchronized(extras) { extras[key] = value }
    }

    fun setLocalExtraParameter(key: String, value: Any?) {
        synchronized(localExtras) { localExtras[key] = value }
    }

    fun loadAd() {
        postToMain {
            if (destroyed) return@postToMain
            val entry = MaxFillTable.entry(adUnitId)
            if (entry == null) {
                listener?.onAdLoadFailed(adUnitId, StandInMaxError("No fill", MaxFillTable.LOAD_LATENCY_MILLIS))
            } else {
                val loaded = StandInMaxAd.of(adUnitId, format, entry, currentPlacement)
                ad = loaded
                listener?.onAdLoaded(loaded)
                revenueListener?.onAdRevenuePaid(loaded)
            }
        }
    }

    fun startAutoRefresh() {
        autoRefresh = true
    }

    fun stopAutoRefresh() {
        autoRefresh = false
    }

    fun destroy() {
        destroyed = true
    }

    override fun performClick(): Boolean {
        val handled = super.performClick()
        val loaded = ad
        if (loaded != null && !destroyed) {
            listener?.onAdClicked(loaded)
        }
        return handled
    }
}
