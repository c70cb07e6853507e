/*
 * Holds one snapshot of app, device, locale and session details as an immutable value that
 * kotlinx.serialization can encode and decode.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

/**
 * No field has a default, so under default Json settings decoding needs every key present, though
 * the nullable ones may carry null.
 */
@Serializable
data class EnvironmentAttributes(
    val appVersion: String,
    val garsavanUnitySdk: String,
    val platform: String,
    val osVersion: String,
    val buildNumber: String,
    val deviceModel: String,
    val deviceManufacturer: String?,
    val deviceType: String,
    val deviceMemory: Long,
    val locale: String,
    val localTimezone: String,
    val country: String?,
    val gaid: String?,
    val storeCountry: String?,
    val sessionCount: Long,
    val lastSessionLength: Long
)
