/*
 * Describes one estimated ad revenue event for kotlinx.serialization: the shared AdEvent fields
 * plus amount, currency, placement and mediator, written under the serial name
 * "estimatedAdRevenue". Decoding never fills environmentAttributes, because it is transient and
 * falls back to null.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@OptIn(ExperimentalSerializationApi::class)
@Serializable
@SerialName("estimatedAdRevenue")
data class EstimatedAdRevenueEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    override val requestId: String?,
    override val adLoadId: String?,
    override val cpmFloorAdUnitId: String?,
    override val adFormat: String?,
    override val adSource: String?,
    override val creativeId: String?,
    override val mediationCountryCode: String?,
    override val isHoldout: Boolean?,
    override val isInitSuccess: Boolean?,
    val totalAmount: Double?,
    val currencyCode: String = "USD",
    val placementTag: String?,
    val placementFormat: String?,
    @EncodeDefault
    val mediator: String = "applovin",

    @Transient
    override val environmentAttributes: EnvironmentAttributes? = null,
) : AdEvent() {
    // Always written, even when it still holds the default value.
    @EncodeDefault
    override val eventType: String = "estimatedAdRevenue"
}
