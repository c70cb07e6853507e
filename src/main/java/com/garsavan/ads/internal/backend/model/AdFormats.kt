package com.garsavan.ads.internal.backend.model

import kotlinx.serialization.Serializable

/**
 * Show limits per fullscreen format; an absent list means no limit.
 */
@Serializable
internal data class AdFormats(
    val interstitial: List<AdLimit> = emptyList(),
    val rewarded: List<AdLimit> = emptyList(),
)
