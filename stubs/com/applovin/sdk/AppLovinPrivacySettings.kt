// Stand-in for the AppLovin MAX SDK (not served by any registry): only the members this project calls.
package com.applovin.sdk

object AppLovinPrivacySettings {
    @Volatile
    private var consent: Boolean? = null

    @Volatile
    private var doNotSell = false

    @JvmStatic
    fun setHasUserConsent(hasConsent: Boolean) {
        consent = hasConsent
    }

    @JvmStatic
    fun hasUserConsent(): Boolean = consent == true

    @JvmStatic
    fun isUserConsentSet(): Boolean = consent != null

    @JvmStatic
    fun setDoNotSell(value: Boolean) {
        doNotSell = value
    }

    @JvmStatic
    fun isDoNotSell(): Boolean = doNotSell

    /** Used by MaxFillTable.reset(). */
    internal fun reset() {
        consent = null
        doNotSell = false
    }
}
