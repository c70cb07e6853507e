/*
 * Declares the contract for loading, showing and configuring full-screen AppLovin ads, with three
 * loading strategies that each resolve to a Result holding a GarsavanAdInternal. The sequential
 * and parallel loaders take a list of ad units and a placement format, while the holdout loader
 * takes a single unit. All three receive a request id, a tracking callback and
 * AdInstanceOperations. Showing an ad is modelled as a Flow of ShowEvent tied to an Activity.
 */
package com.garsavan.ads.internal.adapter.applovin

import android.app.Activity

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.ads.internal.model.ApplovinAdUnit

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

internal interface FullscreenAdapter {
    companion object{
        /**
         * This is a single shared Exception instance, so its stack trace points at the companion's
         * initialization rather than at the load that failed.
         */
        val noAdAvailableException = Exception("No ad available")
        /**
         * A MutableSharedFlow with default settings has no replay, so late collectors miss earlier
         * values, and emit suspends until the current collectors take each value.
         */
        val isAdShowingFlow = MutableSharedFlow<Boolean>()
    }
    suspend fun loadAdSequential(
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        adUnits: List<ApplovinAdUnit>,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit,
        adInstanceOperations: AdInstanceOperations
    ): Result<GarsavanAdInternal>

    suspend fun loadAdHoldout(
        adFormatType: GarsavanAdFormatType,
        adUnit: ApplovinAdUnit,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit,
        adInstanceOperations: AdInstanceOperations
    ): Result<GarsavanAdInternal>

    suspend fun loadAdParallel(
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        adUnits: List<ApplovinAdUnit>,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit,
        adInstanceOperations: AdInstanceOperations
    ): Result<GarsavanAdInternal>

    fun showAd(
        adFormatType: GarsavanAdFormatType,
        activity: Activity,
        adUnitId: String?,
        placementId: String?,
        customData: String?
    ): Flow<ShowEvent>

    fun isAdReady(adFormatType: GarsavanAdFormatType, adUnitId: String?): Boolean

    fun configureApplovinAutoRetryForAdUnitIds(adUnits: List<String>)

    fun setAdExtraParameter(
        adFormatType: GarsavanAdFormatType,
        adUnitId: String,
        key: String,
        value: String?
    )

    fun setAdLocalExtraParameter(
        adFormatType: GarsavanAdFormatType,
        adUnitId: String,
        key: String,
        value: Any?
    )
}
