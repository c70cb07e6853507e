/*
 * Serializable body for the ads configuration request, carrying the user id and the device info.
 */
package com.garsavan.ads.internal.backend.model

import com.garsavan.internal.backend.model.DeviceInfo
import kotlinx.serialization.Serializable

@Serializable
internal data class AdsConfigurationRequest(
    val userId: String,
    val deviceInfo: DeviceInfo,
)
