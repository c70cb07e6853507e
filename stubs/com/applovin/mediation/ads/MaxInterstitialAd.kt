// Stand-in for the AppLovin MAX SDK (not served by any registry): only the members this project calls.
package com.applovin.mediation.ads

import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener

class MaxInterstitialAd(adUnitId: String) : FullscreenStandIn(adUnitId, MaxAdFormat.INTERSTITIAL) {
    fun setListener(listener: MaxAdListener?) {
        this.listener = listener
    }
}
