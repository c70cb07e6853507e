/*
 * Logs a failed ad show to the event repository, with an error message built from the ShowEvent.
 */
package com.garsavan.ads.internal

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.ads.internal.repository.logAdShowFailedEvent

/**
 * event must be a ShowEvent.Failed, because the cast while building errorMsg throws
 * ClassCastException for any other subtype, so nothing is logged. The message reads "Show failed
 * for <format name>, Error: <error>".
 */
internal suspend fun logAdShowFailed(
    impl: GarsavanAdsImpl,
    garsavanAd: GarsavanAdInternal,
    adFormatType: GarsavanAdFormatType,
    isHoldout: Boolean,
    event: ShowEvent
) {
    // adFormat is the enum name rather than garsavanAd.adFormat, and placementTag is not sent.
    impl.eventRepository.logAdShowFailedEvent(
        requestId = garsavanAd.requestId,
        adLoadId = garsavanAd.adLoadId,
        adFormat = adFormatType.name,
        source = garsavanAd.networkName,
        creativeId = garsavanAd.creativeId,
        isHoldout = isHoldout,
        isInitSuccess = isGarsavanInitialized(),
        errorMsg = "Show failed for ${adFormatType.name}, Error: ${(event as ShowEvent.Failed).error}",
        cpmFloorAdUnitId = garsavanAd.adUnitId
    )
}
