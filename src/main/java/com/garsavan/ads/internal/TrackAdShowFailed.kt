package com.garsavan.ads.internal

import com.garsavan.ads.internal.repository.trackAdShowFailedDueToInitializationError
import com.garsavan.internal.repository.EventRepository

internal suspend fun trackAdShowFailed(
    repository: EventRepository,
    adFormat: String,
    errorMsg: String,
    isInitSuccess: Boolean?,
    isHoldout: Boolean
): Unit {
    // Forwards all four arguments unchanged; a null isInitSuccess is passed through as is.
    return repository.trackAdShowFailedDueToInitializationError(adFormat, errorMsg, isInitSuccess, isHoldout)
}
