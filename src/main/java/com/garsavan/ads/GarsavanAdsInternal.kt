package com.garsavan.ads

import com.garsavan.internal.initialization.InitResponse
import kotlinx.coroutines.Job

internal interface GarsavanAdsInternal : GarsavanAds {
    /**
     * Initializes AppLovin and the ad loaders once the backend answered; the job ends when done.
     */
    fun init(initResult: Result<InitResponse>, internalUserId: String): Job
}
