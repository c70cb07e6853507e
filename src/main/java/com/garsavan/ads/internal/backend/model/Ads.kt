/*
 * Wraps one applovin ad entry; it has no default, so decoding fails when that key is missing.
 */
package com.garsavan.ads.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
internal data class Ads(
    val applovin: ApplovinAd
)
