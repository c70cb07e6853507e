package com.garsavan.ads

/**
 * Constructed positionally in createEmptyGarsavanAd, so reordering parameters changes meaning there.
 */
internal data class GarsavanAdInternalDto(
    override val requestId: String,
    override val adLoadId: String,
    override val adUnitId: String,
    override val revenue: Double?,
    override val networkName: String?,
    override val placementTag: String?,
    override val adFormat: String,
    override val creativeId: String?,
    override val latency: Long?
): GarsavanAdInternal
