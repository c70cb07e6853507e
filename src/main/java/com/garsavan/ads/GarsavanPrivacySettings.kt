/*
 * Privacy setters; each takes a Context along with the consent or do-not-sell flag.
 */
package com.garsavan.ads

import android.content.Context

interface GarsavanPrivacySettings {
    fun setHasUserConsent(isConsent: Boolean, context: Context)
    fun setDoNotSell(isDoNotSell: Boolean, context: Context)
}
