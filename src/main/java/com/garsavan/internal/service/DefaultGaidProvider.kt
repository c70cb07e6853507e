package com.garsavan.internal.service

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient

/**
 * Reads the Google advertising id; blocking, so it must run off the main thread.
 */
class DefaultGaidProvider(private val context: Context) {
    fun get(): String? = AdvertisingIdClient.getAdvertisingIdInfo(context).id
}
