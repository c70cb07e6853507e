/*
 * Declares the AppLovin-facing calls available to mediation code: banner sizing, extra parameters,
 * consent and CMP state, debugging, and device and country queries.
 */
package com.garsavan.ads.mediation

import com.applovin.sdk.AppLovinSdkConfiguration

interface GarsavanApplovinFunctions {
    fun getAdaptiveBannerHeight(widthDp: Double): Double
    fun setExtraParameter(key: String, value: String?)
    fun hasUserConsent(): Boolean
    fun showCmpForExistingUser()
    fun showMediationDebugger()
    fun getCountryCode(): String
    fun isTablet(): Boolean
    /**
     * Because it is declared as a var, every implementation must supply a setter as well as a
     * getter.
     */
    var isMuted: Boolean
    val isSuccessfullyInitialized: Boolean
    fun getConsentDialogState(): AppLovinSdkConfiguration.ConsentDialogState
    fun getConsentFlowUserGeography(): AppLovinSdkConfiguration.ConsentFlowUserGeography
    fun isUserConsentSet(): Boolean
}
