/*
 * Holds a backend reply of ad units plus holdout, loading and low-CPM settings, decoded with
 * kotlinx.serialization.
 */
package com.garsavan.ads.internal.backend.model

import kotlinx.serialization.Serializable

/**
 * Absent JSON keys take these defaults, so inHoldout and isParallelLoading decode as true.
 */
@Serializable
internal data class AdUnitsResponse(
    val adUnits: List<AdUnit> = emptyList(),
    val inHoldout: Boolean = true,
    val dynamicKeyName: String? = null,
    val isParallelLoading: Boolean = true,
    val lowCpmShowPercentage: Float? = null
)
