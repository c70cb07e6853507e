package com.garsavan.ads.internal.adapter.applovin

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.ApplovinAdUnit

internal interface AdInstanceOperations {
    /**
     * Returns mutable collections, so callers can change stored instances and orders in place.
     */
    fun getInterstitialInstances(): MutableMap<String, ApplovinAd>
    fun getRewardedInstances(): MutableMap<String, ApplovinAd>
    fun getInterstitialAdUnitOrderList(): MutableList<String>
    fun getRewardedAdUnitOrderList(): MutableList<String>

    /**
     * placementFormat is passed separately from adFormatType, so the two may differ.
     */
    fun createOrGetAdInstance(
        adUnits: List<ApplovinAdUnit>,
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        loadingStrategy: String
    ): List<ApplovinAd>

    /**
     * Nullable result: callers must handle no ad being chosen.
     */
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
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String) -> Unit
    ): ApplovinAd

    fun createAndStoreFallbackAdUnitOrderList(adFormatType: GarsavanAdFormatType, adUnits: List<ApplovinAdUnit>): List<String>
    fun configureApplovinAutoRetryForAdUnitIds(adUnits: List<String>)
}
