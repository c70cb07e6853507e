/*
 * Holds backend feature switches decoded with kotlinx.serialization. The single flag defaults to
 * false when it is missing, and toString prints it as an indented block.
 */
package com.garsavan.ads.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
internal data class FeatureFlags(
    val rewardedInterstitialFallbackEnabled:Boolean = false,
){
    override fun toString(): String = """
        |    {
        |      rewardedInterstitialFallbackEnabled: $rewardedInterstitialFallbackEnabled
        |    }
        """.trimMargin()
}
