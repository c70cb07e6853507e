/*
 * Serializable ad unit settings whose two bid floors may be absent, defaulting to null.
 */
package com.garsavan.ads.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
internal data class AdUnit(
    val adUnitId: String,
    val timeoutSecs: Long,
    val dynamicBidFloor: Double? = null,
    val bidFloor: Double? = null,
)
