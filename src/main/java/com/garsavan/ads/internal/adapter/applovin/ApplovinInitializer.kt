/*
 * Initializes the AppLovin SDK once and turns its initialization callback into a suspending call.
 * The user id, verbose logging and disabled B2B ad units are applied to the SDK settings before it
 * starts. initializationState is a read-only flag that becomes true when the SDK reports
 * initialization, or at once if it was already initialized. countryCode reads the SDK
 * configuration on each access.
 */
package com.garsavan.ads.internal.adapter.applovin

import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.applovin.sdk.AppLovinSdkSettings
import com.garsavan.internal.util.GarsavanLogger

import kotlin.coroutines.resume

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine

internal class ApplovinInitializer(
    private val applovinSdk: AppLovinSdk
) {
    companion object {
        private const val TAG = "ApplovinInitializer"
    }

    private val _initializationState = MutableStateFlow(false)
    /**
     * lazy only defers creating the read-only view; it always wraps the same _initializationState.
     */
    val initializationState: StateFlow<Boolean> by lazy { _initializationState.asStateFlow() }

    val countryCode: String?
        get() = applovinSdk.configuration.countryCode

    suspend fun initializeSdk(
        key: String,
        b2bDisabledAdUnits: List<String>,
        userId: String
    ): AppLovinSdkConfiguration {
        // On an already initialized SDK the settings below are skipped, so userId, logging and
        // b2bDisabledAdUnits from this call are not applied, and the existing configuration is
        // returned at once.
        if (applovinSdk.isInitialized) {
            GarsavanLogger.info(TAG, "Applovin SDK already initialized, returning")
            _initializationState.value = true
            return applovinSdk.configuration
        }

        return suspendCancellableCoroutine { continuation ->
            GarsavanLogger.info(TAG, "Initializing Applovin SDK")
            val sdkSettings = applovinSdk.settings
            sdkSettings.setUserIdentifier(userId)
            sdkSettings.setVerboseLogging(GarsavanLogger.enableLogs)
            // The settings are written before initialize is called, so they are in place when the
            // SDK starts.
            disableB2bAdUnits(sdkSettings, b2bDisabledAdUnits)

            val initializationConfig = AppLovinSdkInitializationConfiguration
                .builder(key)
                .setMediationProvider("max")
                .setTestDeviceAdvertisingIds(emptyList<String>())
                .build()

            applovinSdk.initialize(initializationConfig, object : AppLovinSdk.SdkInitializationListener {
                override fun onSdkInitialized(sdkConfiguration: AppLovinSdkConfiguration) {
                    _initializationState.value = true
                    GarsavanLogger.info(TAG, "Applovin SDK initialized with config: $sdkConfiguration")
                    // No cancellation handler is registered, so after the caller is cancelled the
                    // callback still sets the state to true, but the isActive check stops a resume
                    // on the cancelled continuation.
                    if (continuation.isActive) { continuation.resume(sdkConfiguration) }
                }
            })
        }
    }

    private fun disableB2bAdUnits(
        sdkSettings: AppLovinSdkSettings,
        adUnits: List<String>
    ) {
        // An empty list sets no extra parameter at all and leaves any earlier value in place.
        if (adUnits.isEmpty()) {
            return
        }

        // For example, ["a1", "b2"] becomes the single value "a1,b2".
        val disabledUnits = adUnits.joinToString(separator = ",")
        sdkSettings.setExtraParameter("disable_b2b_ad_unit_ids", disabledUnits)
        GarsavanLogger.info(TAG, "Disabled Applovin B2B for ad units $disabledUnits")
    }
}
