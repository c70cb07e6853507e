/*
 * Holds one ad-hidden analytics event: the shared AdEvent fields plus a placement tag, as a
 * kotlinx.serialization record. The "adHidden" serial name and eventType tag the record within the
 * AdEvent hierarchy, and environmentAttributes is kept out of the encoded form.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * The opt-in is needed because EncodeDefault is experimental API. Being Transient,
 * environmentAttributes is never encoded and comes back null after decoding.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@SerialName("adHidden")
internal data class AdHiddenEvent(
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
    override val mediationCountryCode: String? = null,
    override val isHoldout: Boolean?,
    override val isInitSuccess: Boolean?,
    val placementTag: String?,
    @Transient override val environmentAttributes: EnvironmentAttributes? = null,
) : AdEvent() {
    // Always written out, even though it only ever holds its default.
    @EncodeDefault
    override val eventType: String = "adHidden"
}
