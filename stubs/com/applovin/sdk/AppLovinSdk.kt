// Stand-in for the AppLovin MAX SDK (not served by any registry): only the members this project calls.
package com.applovin.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper

class AppLovinSdk private constructor(
    /** The application context kept by [getInstance]; stand-in MaxAdViews are built on it. */
    val applicationContext: Context,
) {
    interface SdkInitializationListener {
        fun onSdkInitialized(sdkConfiguration: AppLovinSdkConfiguration)
    }

    @Volatile
    var configuration: AppLovinSdkConfiguration = AppLovinSdkConfiguration(
        countryCode = "",
        consentFlowUserGeography = AppLovinSdkConfiguration.ConsentFlowUserGeography.UNKNOWN,
        consentDialogState = AppLovinSdkConfiguration.ConsentDialogState.UNKNOWN,
    )
        private set

    val settings: AppLovinSdkSettings = AppLovinSdkSettings()

    val cmpService: AppLovinCmpService = AppLovinCmpService()

    @Volatile
    var isInitialized: Boolean = false
        private set

    /** The configuration last passed to [initialize], or null before that. */
    @Volatile
    var initializationConfiguration: AppLovinSdkInitializationConfiguration? = null
        private set

    /** Stand-in: how many times [showMediationDebugger] was called. */
    @Volatile
    var mediationDebuggerShows: Int = 0
        private set

    fun initialize(
        config: AppLovinSdkInitializationConfiguration,
        listener: SdkInitializationListener,
    ) {
        initializationConfiguration = config
        Handler(Looper.getMainLooper()).post {
            isInitialized = true
            val country = applicationContext.resources.configuration.locales[0].country
            val built = AppLovinSdkConfiguration(
                countryCode = country,
                consentFlowUserGeography = AppLovinSdkConfiguration.ConsentFlowUserGeography.OTHER,
                consentDialogState = AppLovinSdkConfiguration.ConsentDialogState.DOES_NOT_APPLY,
            )
            configuration = built
            listener.onSdkInitialized(built)
        }
    }

    @Synchronized
    fun showMediationDebugger() {
        mediationDebuggerShows++
    }

    companion object {
        @Volatile
        private var instance: AppLovinSdk? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): AppLovinSdk =
            instance ?: AppLovinSdk(context.applicationContext ?: context).also { instance = it }

        /** Context of the current instance; the stand-in MaxAdView has no context parameter. */
        internal fun requireContext(): Context =
            instance?.applicationContext
                ?: throw IllegalStateException("AppLovinSdk.getInstance(context) must be called before creating a MaxAdView")

        /** Used by MaxFillTable.reset(): the next getInstance starts uninitialized. */
        @Synchronized
        internal fun clearInstance() {
            instance = null
        }
    }
}
