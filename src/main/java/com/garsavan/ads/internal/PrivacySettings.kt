/*
 * Forwards the app's consent and do-not-sell choices straight to the AppLovin SDK, logging each
 * call first. Neither method reads its Context parameter.
 */
package com.garsavan.ads.internal

import android.content.Context
import com.applovin.sdk.AppLovinPrivacySettings
import com.garsavan.ads.GarsavanPrivacySettings
import com.garsavan.internal.util.GarsavanLogger

internal class PrivacySettings : GarsavanPrivacySettings {
    companion object {
        private const val TAG = "PrivacySettings"
    }

    override fun setHasUserConsent(isConsent: Boolean, context: Context) {
        GarsavanLogger.info(TAG, "setHasUserConsent called with $isConsent")
        // Nothing is stored locally, so the SDK holds the only copy of this choice.
        AppLovinPrivacySettings.setHasUserConsent(isConsent)
    }

    override fun setDoNotSell(isDoNotSell: Boolean, context: Context) {
        GarsavanLogger.info(TAG, "setDoNotSell called with $isDoNotSell")
        AppLovinPrivacySettings.setDoNotSell(isDoNotSell)
    }
}
