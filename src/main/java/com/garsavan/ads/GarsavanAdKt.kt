package com.garsavan.ads

/**
 * Drops requestId and adLoadId, so the returned ad never carries them.
 */
internal fun GarsavanAdInternal.toGarsavanAd():GarsavanAd {
    return GarsavanAdDto(adUnitId, revenue, networkName, placementTag, adFormat, creativeId, latency)
}
