/*
 * Time units for ad show limits; millis is the length of one unit in milliseconds.
 */
package com.garsavan.ads.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
internal enum class TimeUnit(val millis: Long) {
    MINUTES(60_000L),
    HOURS(3_600_000L),
    DAYS(86_400_000L),
}
