package com.garsavan.ads.internal

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.internal.model.ApplovinAdUnit
import com.garsavan.internal.repository.ConfigRepository

// Bound reference to ConfigRepository.fetchAdUnitIds used by the ad loader jobs.
internal suspend fun fetchRewardedAdUnitIds(repository: ConfigRepository, type: GarsavanAdFormatType, requestId: String, mediationCountryCode: String): Result<List<ApplovinAdUnit>> {
    // Passes the repository Result through unchanged; nothing here catches or maps a failure.
    return repository.fetchAdUnitIds(type, requestId, mediationCountryCode)
}
