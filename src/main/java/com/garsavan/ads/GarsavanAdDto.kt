package com.garsavan.ads

/**
 * Plain value holder behind toGarsavanAd; equality compares all seven fields.
 */
internal data class GarsavanAdDto(
    override val adUnitId: String,
    override val revenue: Double?,
    override val networkName: String?,
    override val placementTag: String?,
    override val adFormat: String,
    override val creativeId: String?,
    override val latency: Long?
): GarsavanAd
