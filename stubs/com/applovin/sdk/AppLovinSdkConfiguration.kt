// Stand-in for the AppLovin MAX SDK (not served by any registry): only the members this project calls.
package com.applovin.sdk

class AppLovinSdkConfiguration(
    val countryCode: String,
    val consentFlowUserGeography: ConsentFlowUserGeography,
    val consentDialogState: ConsentDialogState,
) {
    enum class ConsentFlowUserGeography { UNKNOWN, GDPR, OTHER }

    enum class ConsentDialogState { UNKNOWN, APPLIES, DOES_NOT_APPLY }

    override fun toString(): String =
        "AppLovinSdkConfiguration(countryCode=$countryCode, " +
            "consentFlowUserGeography=$consentFlowUserGeography, consentDialogState=$consentDialogState)"
}
