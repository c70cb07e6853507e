package com.garsavan.ads.internal

import com.garsavan.ads.internal.repository.trackSequentialCallDueToInitializationError
import com.garsavan.internal.repository.EventRepository

internal suspend fun trackRewardedLoadFailed(
    repository: EventRepository,
    adFormat: String,
    errorMsg: String,
    isInitSuccess: Boolean?,
    isHoldout: Boolean
): Unit {
    // Forwards all four arguments unchanged; a null isInitSuccess is passed through as it is.
    return repository.trackSequentialCallDueToInitializationError(adFormat, errorMsg, isInitSuccess, isHoldout)
}
