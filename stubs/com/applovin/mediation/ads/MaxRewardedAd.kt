// Stand-in for the AppLovin MAX SDK (not served by any registry): only the members this project calls.
package com.applovin.mediation.ads

import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxRewardedAdListener

class MaxRewardedAd private constructor(adUnitId: String) : FullscreenStandIn(adUnitId, MaxAdFormat.REWARDED) {
    fun setListener(listener: MaxRewardedAdListener?) {
        this.listener = listener
    }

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
