package com.garsavan.ads.internal.adapter.applovin

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.ApplovinAdUnit

/**
 * Strategy interface for sequential ad loading operations.
 */
internal interface SequentialLoadingStrategy {
    /**
     * Loads the given ad units one after another.
     *
     * @param adFormatType The specific type of ad format.
     * @param placementFormat The placement format of the request.
     * @param adUnits List of ApplovinAdUnit to consider for loading sequentially.
     * @param requestId Unique identifier for this request.
     * @param trackAdSequentialCall Callback passed on to the ad loads.
     * @param adInstanceOperations Coordinator for ad instance management operations.
     * @return Result containing the loaded ad, or failure if none loaded successfully.
     */
    suspend fun loadAdSequential(
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        adUnits: List<ApplovinAdUnit>,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit,
        adInstanceOperations: AdInstanceOperations
    ): Result<GarsavanAdInternal>
}
