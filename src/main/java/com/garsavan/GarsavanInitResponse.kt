package com.garsavan

/**
 * smartFloors is null in analytics-only mode.
 */
data class GarsavanInitResponse(
    val smartFloors: GarsavanSmartFloors?,
    val internalUserId: String,
)
