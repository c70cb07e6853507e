/*
 * Loads one holdout ad for a single ApplovinAdUnit through the AdInstanceOperations coordinator.
 * It gets or creates the instance tagged "holdout" and returns it at once if it is already ready.
 * Otherwise it starts a load flagged isHoldout and wraps the outcome in a Result.
 */
package com.garsavan.ads.internal.adapter.applovin

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.ApplovinAdUnit
import com.garsavan.internal.util.GarsavanLogger

internal class HoldoutLoadingStrategyImpl : HoldoutLoadingStrategy {

    override suspend fun loadAdHoldout(
        adFormatType: GarsavanAdFormatType,
        adUnit: ApplovinAdUnit,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit,
        adInstanceOperations: AdInstanceOperations
    ): Result<GarsavanAdInternal> {
        val adInstances =
            adInstanceOperations.createOrGetAdInstance(listOf(adUnit), adFormatType, adFormatType, "holdout")

        // A null instance list ends the request with the shared no-ad failure before any load
        // starts.
        val ad = adInstances?.first() ?: return Result.failure(FullscreenAdapter.noAdAvailableException)

        // A ready instance is returned without reloading, so trackAdSequentialCall is not passed
        // on or invoked on this path.
        if (ad.isReady) {
            GarsavanLogger.info(TAG, "Holdout ad already ready: ${ad.adUnitId}")
            return Result.success(ad)
        }

        GarsavanLogger.info(TAG, "Starting holdout load for ad: ${ad.adUnitId}")

        val result = adInstanceOperations.startLoadingAd(
            adFormatType,
            adFormatType,
            ad,
            isHoldout = true,
            requestId,
            trackAdSequentialCall
        )

        // A null load result maps to the same no-ad failure used above.
        return if (result != null) {
            Result.success(result)
        } else {
            Result.failure(FullscreenAdapter.noAdAvailableException)
        }
    }

    companion object {
        private const val TAG = "HoldoutLoadingStrategy"
    }
}
