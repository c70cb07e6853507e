package com.garsavan.ads.internal

import com.garsavan.ads.internal.repository.trackAdShowFailedDueToInitializationError
import com.garsavan.internal.repository.EventRepository

internal suspend fun showAd1(
    repository: EventRepository,
    adUnitId: String,
    instanceId: String,
    holdout: Boolean?,
    sdkInitialized: Boolean
): Unit {
    // Forwards all four arguments unchanged; a null holdout is passed through as is.
    return repository.trackAdShowFailedDueToInitializationError(adUnitId, instanceId, holdout, sdkInitialized)
}
