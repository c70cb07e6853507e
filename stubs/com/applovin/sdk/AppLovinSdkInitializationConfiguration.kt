// Stand-in for the AppLovin MAX SDK (not served by any registry): only the members this project calls.
package com.applovin.sdk

/**
 * The builder here takes only the SDK key, while the SDK's builder also takes a Context.
 */
class AppLovinSdkInitializationConfiguration private constructor(
    val sdkKey: String,
    val mediationProvider: String?,
    val testDeviceAdvertisingIds: List<String>,
) {
    class Builder internal constructor(private val sdkKey: String) {
        private var mediationProvider: String? = null
        private var testDeviceAdvertisingIds: List<String> = emptyList()

        fun setMediationProvider(provider: String): Builder = apply { mediationProvider = provider }

        fun setTestDeviceAdvertisingIds(ids: List<String>): Builder =
            apply { testDeviceAdvertisingIds = ids.toList() }

        fun build(): AppLovinSdkInitializationConfiguration =
            AppLovinSdkInitializationConfiguration(sdkKey, mediationProvider, testDeviceAdvertisingIds)
    }

    override fun toString(): String =
        "AppLovinSdkInitializationConfiguration(sdkKey=$sdkKey, mediationProvider=$mediationProvider, " +
            "testDeviceAdvertisingIds=$testDeviceAdvertisingIds)"

    companion object {
        @JvmStatic
        fun builder(sdkKey: String): Builder = Builder(sdkKey)
    }
}
