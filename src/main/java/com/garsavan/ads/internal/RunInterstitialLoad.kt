package com.garsavan.ads.internal

import android.os.Handler
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.ads.internal.adapter.LoadEvent
import com.garsavan.internal.util.GarsavanLogger

/**
 * Loads an ad with the interstitial loader, either as holdout or for a trial user,
 * logs the outcome and forwards it to the callback.
 */
internal suspend fun GarsavanAdsImpl.runInterstitialLoad(
    adFormatType: GarsavanAdFormatType,
    isHoldout: Boolean,
    adUnitId: String,
    handler: Handler,
    callback: GarsavanAdsLoadCallback
) {
    GarsavanLogger.debug(
        "GarsavanAds",
        "Starting ${adFormatType} load for ${if (isHoldout) "holdout with adUnitId=$adUnitId" else "trial user"}"
    )
    // The condition is negated: true means a trial user loading through loadGarsavan, false a
    // holdout load with a request id.
    val loadEvent: LoadEvent = when (!isHoldout) {
        true -> this.interstitialAdLoader.loadGarsavan(adFormatType, adUnitId)
        false -> this.interstitialAdLoader.loadHoldout(adUnitId, this.requestIdForHoldoutOrBanner)
    }

    // Logging only; both outcomes continue to the same handling below.
    when (loadEvent) {
        is LoadEvent.Success -> GarsavanLogger.info(
            "GarsavanAds",
            "${adFormatType} load succeeded: ${loadEvent.garsavanAd}"
        )

        is LoadEvent.NoFill -> GarsavanLogger.warn(
            "GarsavanAds",
            "${adFormatType} load failed: ${loadEvent.garsavanAdError.message}"
        )
    }

    // The callback is reached once, after logging, for success and no-fill alike.
    handleLoadEvent(loadEvent, handler, callback)
}
