@file:JvmName("ConfigResponseKt")

package com.garsavan.ads.internal.backend.model

/**
 * Shared by both response models so they read the same JSON key.
 */
const val applovinAdUnitsConfigKey = "adunits_applovin"
