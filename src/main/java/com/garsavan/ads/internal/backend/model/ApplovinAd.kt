package com.garsavan.ads.internal.backend.model

import kotlinx.serialization.Serializable

/**
 * The AppLovin block of a config request: which ad format the ad units are asked for.
 */
@Serializable
internal data class ApplovinAd(
    val adFormat: String,
    val mediationCountryCode: String,
    val platform: String,
    val requestId: String,
)
