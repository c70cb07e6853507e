/*
 * Holds one bid-response outcome of an ad load as a serializable AdEvent subtype, registered under
 * the serial name "bidResponse" for polymorphic encoding. The overridden AdEvent properties carry
 * the shared identifiers, while fill state, bid value, currency, latency and placement details are
 * specific to bids. environmentAttributes is @Transient, so it is never encoded and comes back as
 * null after decoding.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Ad event describing the bid response of an ad load, serialized as "bidResponse".
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@SerialName("bidResponse")
data class BidResponseEvent(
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
    val isFilled: Boolean,
    val winningBidValue: Double?,
    val currencyCode: String = "USD",
    val latencyMillis: Long?,
    val placementFormat: String?,
    val unfilledReason: String?,
    val placementTag: String?,
    @EncodeDefault
    val mediator: String = "applovin",
    @Transient
    override val environmentAttributes: EnvironmentAttributes? = null,
) : AdEvent() {
    /**
     * EncodeDefault writes this constant even when encodeDefaults is off, whereas currencyCode
     * lacks it, so a "USD" value may be left out of the output.
     */
    @EncodeDefault
    override val eventType: String = "bidResponse"
}
