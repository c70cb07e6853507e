/*
 * Records an ad being hidden through the impl's event repository, with the same fields as
 * logAdClicked.
 */
package com.garsavan.ads.internal

import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.repository.logAdHiddenEvent

internal suspend fun logAdHidden(
    impl: GarsavanAdsImpl,
    garsavanAd: GarsavanAdInternal,
    isHoldout: Boolean
) {
    // isInitSuccess comes from isGarsavanInitialized() at the moment of logging, and adUnitId is
    // sent as cpmFloorAdUnitId.
    impl.eventRepository.logAdHiddenEvent(
        requestId = garsavanAd.requestId,
        adLoadId = garsavanAd.adLoadId,
        placementTag = garsavanAd.placementTag,
        cpmFloorAdUnitId = garsavanAd.adUnitId,
        adFormat = garsavanAd.adFormat,
        source = garsavanAd.networkName,
        creativeId = garsavanAd.creativeId,
        isHoldout = isHoldout,
        isInitSuccess = isGarsavanInitialized()
    )
}
