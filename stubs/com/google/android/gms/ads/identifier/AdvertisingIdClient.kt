// Stand-in for Google Play services' advertising id (not served by any registry): only the
// members this project calls. Returns one random upper-case UUID per process.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.Locale
import java.util.UUID

object AdvertisingIdClient {
    class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)

    private val processId: String by lazy { UUID.randomUUID().toString().uppercase(Locale.ROOT) }

    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): Info = Info(processId, false)
}
