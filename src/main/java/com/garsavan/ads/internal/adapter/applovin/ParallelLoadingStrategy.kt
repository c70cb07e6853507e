package com.garsavan.ads.internal.adapter.applovin

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.ApplovinAdUnit

/**
 * Strategy interface for parallel ad loading operations.
 */
internal interface ParallelLoadingStrategy {
    /**
     * Loads ads in parallel, prioritizing instances that are already loaded.
     *
     * ## Parallel Loading with Immediate Return:
     * 1. Gets or creates the ad instances for `adUnits` and splits them into loaded (`isReady = true`) and unloaded ones.
     * 2. A load is started as a `Deferred` for each unloaded instance.
     * 3. If loaded ads are found, the one with the **highest CPM** (based on the stored fallback ad unit order) is returned immediately.
     * 4. Otherwise the Deferred results are merged into one flow and the **first successful load** is returned (whichever ad loads fastest).
     * 5. If none loads, a failure is returned.
     *
     * @param adFormatType The specific type of ad format.
     * @param placementFormat The placement format passed on to instance creation and loading.
     * @param adUnits List of ApplovinAdUnit to consider for loading.
     * @param requestId Unique identifier for this request.
     * @param trackAdSequentialCall Callback passed on to each ad load.
     * @param adInstanceOperations Coordinator for ad instance management operations.
     * @return Result containing the loaded ad, or failure if none loaded successfully.
     */
    suspend fun loadAdParallel(
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        adUnits: List<ApplovinAdUnit>,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit,
        adInstanceOperations: AdInstanceOperations,
    ): Result<GarsavanAdInternal>
}
