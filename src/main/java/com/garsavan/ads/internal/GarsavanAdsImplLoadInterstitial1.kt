package com.garsavan.ads.internal

import com.garsavan.ads.internal.repository.trackSequentialCallDueToInitializationError
import com.garsavan.internal.repository.EventRepository

internal suspend fun loadInterstitial1(
    repository: EventRepository,
    adUnitId: String,
    instanceId: String,
    holdout: Boolean?,
    sdkInitialized: Boolean
): Unit {
    // Forwards all four arguments unchanged; a null holdout is passed through as it is.
    return repository.trackSequentialCallDueToInitializationError(adUnitId, instanceId, holdout, sdkInitialized)
}
