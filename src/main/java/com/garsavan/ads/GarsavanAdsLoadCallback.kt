/*
 * Load listener for fullscreen ads: success with the ad, or failure with an error.
 */
package com.garsavan.ads

interface GarsavanAdsLoadCallback {
    fun onAdLoadSuccess(ad: GarsavanAd)
    fun onAdLoadFailed(error: GarsavanAdError)
}
