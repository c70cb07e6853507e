/*
 * Show listener; ShowEventHandler posts each call on its handler, and calls onAdRewarded only for
 * REWARD ads.
 */
package com.garsavan.ads

interface GarsavanAdsShowCallback {
    fun onAdShowSuccess(ad: GarsavanAd)
    fun onAdShowFailed(ad: GarsavanAd, error: GarsavanAdError)
    fun onAdRevenuePaid(ad: GarsavanAd)
    fun onAdClicked(ad: GarsavanAd)
    fun onAdRewarded(ad: GarsavanAd)
    fun onAdHidden(ad: GarsavanAd)
}
