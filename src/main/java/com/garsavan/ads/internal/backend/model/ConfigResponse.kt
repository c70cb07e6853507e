/*
 * Decodes a config reply in which the ad unit block is required.
 */
package com.garsavan.ads.internal.backend.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ConfigResponse(
    @SerialName(applovinAdUnitsConfigKey)
    val adUnitsResponse: AdUnitsResponse
)

/**
 * Shared JSON key, so both response classes read the same field.
 */
const val applovinAdUnitsConfigKey = "adunits_applovin"
