/*
 * Declares how AppLovin ad instances are managed for each format. Interstitial and rewarded
 * instances sit in mutable string-keyed maps beside ordered string lists. Implementers build
 * instances from ad units, load them by suspending, and pick one loaded ad using a fallback order.
 */
package com.garsavan.ads.internal.adapter.applovin

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.ApplovinAdUnit

internal interface AdInstanceOperations {
    /**
     * The instance maps are mutable, so callers can change stored instances in place.
     */
    val interstitialInstances: MutableMap<String, ApplovinAd>
    val rewardedInstances: MutableMap<String, ApplovinAd>
    val interstitialAdUnitOrderList: List<String>
    val rewardedAdUnitOrderList: List<String>

    /**
     * Takes two format types, so an instance's format can differ from the placement it serves;
     * callers must handle a null result.
     */
    fun createOrGetAdInstance(
        adUnits: List<ApplovinAdUnit>,
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        loadingStrategy: String
    ): List<ApplovinAd>?

    fun findHighestCpmAd(
        adFormatType: GarsavanAdFormatType,
        loadedAds: List<ApplovinAd>,
        fallbackOrderList: List<String>
    ): ApplovinAd?

    suspend fun startLoadingAd(
        adFormatType: GarsavanAdFormatType,
        placementFormatType: GarsavanAdFormatType,
        ad: ApplovinAd,
        isHoldout: Boolean,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit
    ): ApplovinAd?

    fun createAndStoreFallbackAdUnitOrderList(adFormatType: GarsavanAdFormatType, adUnits: List<ApplovinAdUnit>): List<String>
    /**
     * Unlike the other methods here, it takes plain string IDs rather than ApplovinAdUnit objects.
     */
    fun configureApplovinAutoRetryForAdUnitIds(adUnits: List<String>)
}
