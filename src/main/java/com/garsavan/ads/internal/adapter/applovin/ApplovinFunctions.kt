/*
 * Exposes AppLovin privacy, consent, settings, device and debugging calls through the
 * GarsavanApplovinFunctions interface. Each call is passed to the injected AppLovinSdk instance or
 * to AppLovin's static helpers. Every member first checks that mediationInfo reports the MAX
 * mediation type, and require throws IllegalArgumentException otherwise, so a caller set up for
 * another mediation type fails before the SDK is touched. No state is kept beyond the constructor
 * arguments, and each call reads the SDK fresh. Only showCmpForExistingUser needs an Activity,
 * which it takes from activityProvider or else from context.
 */
package com.garsavan.ads.internal.adapter.applovin

import android.app.Activity
import android.content.Context

import com.applovin.mediation.MaxAdFormat
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkUtils
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.mediation.GarsavanApplovinFunctions
import com.garsavan.internal.util.GarsavanLogger

/**
 * activityProvider defaults to a lambda returning null, so without an explicit provider
 * showCmpForExistingUser works only when context is itself an Activity.
 */
internal class ApplovinFunctions(
    private val context: Context,
    private val applovinSdk: AppLovinSdk,
    private val mediationInfo: GarsavanMediationInfo,
    private val activityProvider: () -> Activity? = { null }
) : GarsavanApplovinFunctions {
    companion object {
        private const val TAG = "ApplovinFunctions"
    }

    override fun hasUserConsent(): Boolean {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call hasUserConsent: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        // This reads the static AppLovinPrivacySettings, as isUserConsentSet below does, and does
        // not consult the injected applovinSdk.
        return AppLovinPrivacySettings.hasUserConsent()
    }

    override fun isUserConsentSet(): Boolean {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call isUserConsentSet: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        return AppLovinPrivacySettings.isUserConsentSet()
    }

    override fun getConsentFlowUserGeography(): AppLovinSdkConfiguration.ConsentFlowUserGeography {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call getConsentFlowUserGeography: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        return applovinSdk.configuration.consentFlowUserGeography
    }

    override fun setExtraParameter(key: String, value: String?) {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call setExtraParameter: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        // The key and value are forwarded unchanged to the SDK settings, and a null value is
        // passed through as it is.
        applovinSdk.settings.setExtraParameter(key, value)
    }

    override fun showMediationDebugger() {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call showMediationDebugger: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        applovinSdk.showMediationDebugger()
    }

    override fun isTablet(): Boolean {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call isTablet: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        return AppLovinSdkUtils.isTablet(context)
    }

    // Both the setter and the getter are gated on MAX, so even reading isMuted throws for other
    // mediation types; the value lives in applovinSdk.settings, not in a backing field.
    override var isMuted: Boolean
        set(value) {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call setMuted: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        applovinSdk.settings.setMuted(value)
    }
        get() {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call isMuted: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        return applovinSdk.settings.isMuted
    }

    override fun getAdaptiveBannerHeight(widthDp: Double): Double {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call getAdaptiveBannerHeight: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        // toInt truncates widthDp toward zero, so 320.9 dp asks for the adaptive size of a 320 dp
        // banner; the integer height is then widened back to Double.
        return MaxAdFormat.BANNER.getAdaptiveSize(widthDp.toInt(), context).height.toDouble()
    }

    override val isSuccessfullyInitialized: Boolean
        get() {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call isSuccessfullyInitialized: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        // This reports the SDK's own isInitialized flag at call time, independent of
        // ApplovinInitializer's initializationState.
        return applovinSdk.isInitialized
    }

    override fun getCountryCode(): String {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call getCountryCode: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        return applovinSdk.configuration.countryCode
    }

    // @Deprecated passes the SDK's deprecation on to callers, and @Suppress silences the warning
    // raised by reading consentDialogState here.
    @Deprecated("Deprecated by ALSdk")
    @Suppress("DEPRECATION")
    override fun getConsentDialogState(): AppLovinSdkConfiguration.ConsentDialogState {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call getConsentDialogState: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }
        return applovinSdk.configuration.consentDialogState
    }

    override fun showCmpForExistingUser() {
        require(mediationInfo.mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            "Cannot call showCmpForExistingUser: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationInfo.GarsavanMediationType.MAX}"
        }

        // The provider is tried first, so its Activity wins over context; context is used only
        // when it is itself an Activity, and an Application context yields null.
        val activity = activityProvider.invoke() ?: context as? Activity

        // This throws IllegalArgumentException with a setup hint when neither source gave an
        // Activity, before anything reaches the CMP service.
        requireNotNull(activity) {
            "showCmpForExistingUser requires an Activity. Set currentActivityProvider on DependencyContainer."
        }

        // The completion callback only logs a non-null error; nothing is returned or thrown, so
        // failures reach the caller only through the log.
        applovinSdk.cmpService.showCmpForExistingUser(activity) { error ->
            error?.let {
                GarsavanLogger.error(TAG, "showCmpForExistingUser error: ${it.message}")
            }
        }
    }
}
