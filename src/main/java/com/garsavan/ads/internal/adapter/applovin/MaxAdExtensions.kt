/*
 * Converts a loaded MaxAd into a GarsavanAdInternalDto, pairing the caller's request and load IDs
 * with the ad's unit, revenue, network, placement, format label, creative and latency.
 */
package com.garsavan.ads.internal.adapter.applovin

import com.applovin.mediation.MaxAd
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.GarsavanAdInternalDto

internal fun MaxAd.toGarsavanAdInternal(requestId: String, adLoadId: String): GarsavanAdInternal {
    return GarsavanAdInternalDto(
        requestId = requestId,
        adLoadId = adLoadId,
        adUnitId = adUnitId,
        revenue = revenue,
        networkName = networkName,
        placementTag = placement,
        adFormat = format.label,
        creativeId = creativeId,
        latency = requestLatencyMillis,
    )
}
