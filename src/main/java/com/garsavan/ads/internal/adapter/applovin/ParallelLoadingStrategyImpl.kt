/*
 * Loads several AppLovin ad units at the same time through the AdInstanceOperations coordinator,
 * preferring an instance that is already ready over waiting for a load. The async loads run in the
 * CoroutineScope given at construction, not in the caller's coroutine. Each call stores a fallback
 * order, gets or creates instances tagged "parallel" and launches loads for the unready ones. It
 * then returns the best-ranked ready ad or the first non-null load result.
 */
package com.garsavan.ads.internal.adapter.applovin

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.ApplovinAdUnit
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.merge

/**
 * Implementation of ParallelLoadingStrategy using Kotlin Coroutines.
 * Handles the logic of loading multiple ad units concurrently.
 */
internal class ParallelLoadingStrategyImpl(
    private val scope: CoroutineScope
) : ParallelLoadingStrategy {

    override suspend fun loadAdParallel(
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        adUnits: List<ApplovinAdUnit>,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit,
        adInstanceOperations: AdInstanceOperations,
    ): Result<GarsavanAdInternal> {
        // The stored order is also what findHighestCpmAd uses below to rank the ready ads.
        val fallbackOrderList = adInstanceOperations.createAndStoreFallbackAdUnitOrderList(adFormatType, adUnits)
        val adInstances = adInstanceOperations.createOrGetAdInstance(
            adUnits,
            adFormatType,
            placementFormat,
            "parallel"
        )
            ?: return Result.failure(FullscreenAdapter.noAdAvailableException)

        // Extract loaded instances
        val loadedAdInstances = adInstances.filter { it.isReady }

        // Loads start for every unready instance before the ready check. For example, with A ready
        // and B and C unready, A is returned at once while B and C keep loading in the injected
        // scope.
        val deferredMap = adInstances.filter { !it.isReady }.associateWith { ad ->
            scope.async {
                adInstanceOperations.startLoadingAd(adFormatType, placementFormat, ad, isHoldout = false, requestId, trackAdSequentialCall)
            }
        }

        GarsavanLogger.info(TAG, "Ads loaded: $loadedAdInstances")
        GarsavanLogger.info(TAG, "Ads to be loaded: ${deferredMap.keys}")

        if (loadedAdInstances.isNotEmpty()) {
            // If this returns null, the method waits on the pending loads instead of failing.
            val ad = adInstanceOperations.findHighestCpmAd(adFormatType, loadedAdInstances, fallbackOrderList)
            if (ad != null) {
                return Result.success(ad)
            }
        }

        // First non-null result among the pending loads wins
        val result = deferredMap.values
            .map { deferred -> flow { emit(deferred.await()) } }
            .merge()
            .filterNotNull()
            .firstOrNull()
            ?: return Result.failure(FullscreenAdapter.noAdAvailableException)

        // This is reached only when some pending load returned non-null. firstOrNull stops the
        // merged flows after that emission, but the other Deferreds belong to the injected scope
        // and are not cancelled here.
        return Result.success(result)
    }

    companion object {
        private const val TAG = "ParallelLoadingStrategy"
    }
}
