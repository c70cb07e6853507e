/*
 * Handles a revenue show event by first recording the show with the ad rules, then logging
 * estimated revenue with the ad's identifiers, amount and mediator country code.
 */
package com.garsavan.ads.internal

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.ads.internal.repository.logEstimatedAdRevenueEvent
import com.garsavan.isHoldout

/**
 * event must be ShowEvent.Revenue, because any other subtype fails the cast before adRules or the
 * repository are touched.
 */
internal suspend fun logEstimatedRevenue(
    event: ShowEvent,
    impl: GarsavanAdsImpl,
    adFormatType: GarsavanAdFormatType,
    isHoldout: Boolean
) {

    val garsavanAd = (event as ShowEvent.Revenue).garsavanAd
    // This runs before the revenue log, so the show counts in adRules even if logging then throws.
    // Its holdout value comes from userGroup.isHoldout(), not from the isHoldout parameter.
    impl.adRules.logAdShown(adFormatType, userGroup.isHoldout())

    // placementFormat gets the enum name, while adFormat gets the ad's own adFormat value.
    impl.eventRepository.logEstimatedAdRevenueEvent(
        requestId = garsavanAd.requestId,
        adLoadId = garsavanAd.adLoadId,
        placementTag = garsavanAd.placementTag,
        cpmFloorAdUnitId = garsavanAd.adUnitId,
        adFormat = garsavanAd.adFormat,
        source = garsavanAd.networkName,
        totalAmount = garsavanAd.revenue,
        creativeId = garsavanAd.creativeId,
        isHoldout = isHoldout,
        isInitSuccess = isGarsavanInitialized(),
        placementFormat = adFormatType.name,
        mediatorCountryCode = impl.applovinInitializer.countryCode
    )
}
