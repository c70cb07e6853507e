/*
 * Declares a one-method holdout loading contract whose loadAdHoldout signature matches
 * FullscreenAdapter's. It takes a single ad unit and returns a Result of the loaded ad.
 */
package com.garsavan.ads.internal.adapter.applovin

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.ApplovinAdUnit

internal interface HoldoutLoadingStrategy {
    suspend fun loadAdHoldout(
        adFormatType: GarsavanAdFormatType,
        adUnit: ApplovinAdUnit,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit,
        adInstanceOperations: AdInstanceOperations
    ): Result<GarsavanAdInternal>
}
