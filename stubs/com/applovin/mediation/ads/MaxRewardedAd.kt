// Stand-in for the AppLovin MAX SDK (not served by any registry): only the members this project calls.
package com.applovin.mediation.ads

import android.app.Activity
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxRewardedAdListener

class MaxRewardedAd private constructor(val adUnitId: String) {
    private val standIn = FullscreenStandIn(adUnitId, MaxAdFormat.REWARDED)

    val isReady: Boolean
        get() = standIn.isReady

    /** Stand-in: extra parameters set so far. */
    val extraParameters: Map<String, String?>
        get() = standIn.extraParameters

    /** Stand-in: local extra parameters set so far. */
    val localExtraParameters: Map<String, Any?>
        get() = standIn.localExtraParameters

    /** Stand-in: placement of the last showAd call. */
    val lastShowPlacement: String?
        get() = standIn.lastShowPlacement

    /** Stand-in: custom data of the last showAd call. */
    val lastShowCustomData: String?
        get() = standIn.lastShowCustomData

    fun setListener(listener: MaxRewardedAdListener?) {
        standIn.listener = listener
    }

    fun setRevenueListener(listener: MaxAdRevenueListener?) {
        standIn.revenueListener = listener
    }

    fun setExtraParameter(key: String, value: String?) = standIn.setExtraParameter(key, value)

    fun setLocalExtraParameter(key: String, value: Any?) = standIn.setLocalExtraParameter(key, value)

    fun loadAd() = standIn.loadAd()

    fun showAd(placement: String?, customData: String?, activity: Activity?) =
        standIn.showAd(placement, customData)

    companion object {
        private val instances = HashMap<String, MaxRewardedAd>()

        /** One instance per ad unit id, until MaxFillTable.reset(). */
        @JvmStatic
        fun getInstance(adUnitId: String): MaxRewardedAd =
            synchronized(instances) { instances.getOrPut(adUnitId) { MaxRewardedAd(adUnitId) } }

        internal fun clearInstances() {
            synchronized(instances) { instances.clear() }
        }
    }
}
