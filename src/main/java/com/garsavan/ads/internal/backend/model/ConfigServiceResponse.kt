/*
 * Reads the same ad unit key as ConfigResponse. When the key is absent, the default makes the
 * field null instead of failing decoding.
 */
package com.garsavan.ads.internal.backend.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ConfigServiceResponse(
    @SerialName(applovinAdUnitsConfigKey)
    val adUnitsApplovin: AdUnitsResponse? = null
)
