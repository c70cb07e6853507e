package com.garsavan.ads.internal.model

/**
 * requestLevelBidFloor may be null, while bidFloor is always present.
 */
internal data class ApplovinAdUnit (
    val adUnitId: String, // Ad Unit ID
    val timeoutSecs: Long, // Timeout in seconds
    val requestLevelBidFloor: Pair<String, Double>?, // A pair containing Request Level Floor ID and Price
    val bidFloor: Double, // Default Bid Floor
    val lowCpmShowPercentage: Float // Percentage for showing low CPM
)
