/*
 * Defines the serializable config request body: a user id, device details and AppLovin ad
 * parameters, plus a readable multi-line rendering of them.
 */
package com.garsavan.ads.internal.backend.model

import com.garsavan.internal.backend.model.DeviceInfo
import kotlinx.serialization.Serializable

@Serializable
internal data class ConfigRequest(
    val userId: String,
    val deviceInfo: DeviceInfo,
    val ads: Ads
) {
    /**
     * trimMargin removes everything up to each leading pipe, so the output's indentation comes
     * only from the text after the pipes. The locale line prints region, and the appVersion line
     * prints platformVersion.
     */
    override fun toString() =
        """
        |ConfigRequest:
        |  userId: $userId
        |  deviceInfo:
        |    store: ${deviceInfo.appStore}
        |    timezone: ${deviceInfo.timeZone}
        |    locale: ${deviceInfo.region}
        |    appVersion: ${deviceInfo.platformVersion}
        |  ads:
        |    applovin: {
        |      adFormat: ${ads.applovin.adFormat}
        |      countryCode: ${ads.applovin.mediationCountryCode}
        |      platform: ${ads.applovin.platform}
        |      requestId: ${ads.applovin.requestId}
        |    }
        """.trimMargin()
}
