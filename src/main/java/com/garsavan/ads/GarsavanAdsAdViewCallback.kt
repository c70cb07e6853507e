/*
 * Listener for view-based ads: load outcome, paid revenue and clicks, with no show or hide events.
 */
package com.garsavan.ads

interface GarsavanAdsAdViewCallback {
    fun onAdLoadSuccess(ad: GarsavanAd)
    fun onAdLoadFailed(error: GarsavanAdError)
    fun onAdRevenuePaid(ad: GarsavanAd)
    fun onAdClicked(ad: GarsavanAd)
}
