package com.garsavan.internal.repository

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.internal.backend.model.AdFormats
import com.garsavan.ads.internal.model.ApplovinAdUnit
import com.garsavan.internal.initialization.InitResponse

internal interface ConfigRepository {

    /**
     * This executes the AdUnitConfig call that is also used for initializing the app and
     * tells whether the user is in the holdout or the trial group.
     */
    suspend fun initGarsavan(): Result<InitResponse>

    /**
     * This executes the AdUnitConfig call and obtains the AdUnits for a given AdFormat.
     */
    suspend fun fetchAdUnitIds(
        adFormatType: GarsavanAdFormatType,
        requestId: String,
        mediationCountryCode: String,
    ): Result<List<ApplovinAdUnit>>
    
    /**
     * Returns the share stored by the last successful fetchAdUnitIds for this format, or 0 if none
     * has been stored yet.
     */
    fun getLowCpmShowPercentage(adFormatType: GarsavanAdFormatType): Float

    /**
     * Feature flag that starts false and can change after init loads the ads configuration.
     */
    var isRewardedInterstitialFallbackEnabled: Boolean
    
    // Expose the adFormats from the ads configuration
    fun getAdFormats(): AdFormats?
}
