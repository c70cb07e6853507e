/*
 * Device description sent in the ads configuration request: the store, time zone, region and
 * platform version.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
data class DeviceInfo(
    val appStore: AppStoreType,
    val timeZone: String,
    val region: String,
    val platformVersion: String,
)
