/*
 * Entry point for loading, checking and showing interstitial and rewarded ads by ad unit id, and
 * for creating banner and MREC views. Loads report through a load callback, while showing needs an
 * Activity and reports through a show callback. Privacy settings are read from the shared
 * dependency container, not from an instance.
 */
package com.garsavan.ads

import android.app.Activity

import com.garsavan.ads.mediation.GarsavanApplovinFunctions
import com.garsavan.internal.di.DependencyContainer

interface GarsavanAds {

    companion object {
        val privacySettings: GarsavanPrivacySettings
            get() = DependencyContainer.privacySettings
    }

    fun loadInterstitial(adUnitId: String, callback: GarsavanAdsLoadCallback)
    fun loadRewarded(adUnitId: String, callback: GarsavanAdsLoadCallback)
    fun isInterstitialReady(adUnitId: String): Boolean
    fun isRewardedReady(adUnitId: String): Boolean

    fun showInterstitial(activity: Activity, adUnitId: String?, placementId: String?, customData: String?, callback: GarsavanAdsShowCallback)
    fun showRewarded(activity: Activity, adUnitId: String?, placementId: String?, customData: String?, callback: GarsavanAdsShowCallback)

    /**
     * Local extras accept any object, while the extra parameter setters below accept only strings.
     */
    fun setRewardedAdLocalExtraParameter(adUnitId: String, key: String, value: Any?)
    fun setInterstitialLocalExtraParameter(adUnitId: String, key: String, value: Any?)

    fun setRewardedAdExtraParameter(adUnitId: String, key: String, value: String?)
    fun setInterstitialExtraParameter(adUnitId: String, key: String, value: String?)

    fun createBannerAdView(adUnitId: String): GarsavanAdView
    fun createMrecAdView(adUnitId: String): GarsavanAdView

    val max: GarsavanApplovinFunctions
}
