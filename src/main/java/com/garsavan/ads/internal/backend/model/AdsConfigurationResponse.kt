package com.garsavan.ads.internal.backend.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The "ads_configuration" key of the config service; absent parts decode as null.
 */
@Serializable
internal data class AdsConfigurationResponse(
    @SerialName("ads_configuration")
    val adsConfiguration: AdsConfiguration? = null,
) {
    @Serializable
    data class AdsConfiguration(
        val featureFlags: FeatureFlags? = null,
        val adFormats: AdFormats? = null,
    )
}
