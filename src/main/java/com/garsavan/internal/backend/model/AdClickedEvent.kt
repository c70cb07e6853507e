package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Represents an adClicked event sent to the backend
 * Contains specific information about ad interaction events
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@SerialName("adClicked")
data class AdClickedEvent(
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
    override val isHoldout: Boolean? = null,
    override val isInitSuccess: Boolean? = null,

    val placementTag: String?,

    @Transient
    override val environmentAttributes: EnvironmentAttributes? = null
) : AdEvent() {
    // Always written, even when it holds the default value
    @EncodeDefault
    override val eventType: String = "adClicked"
}
