/*
 * Models an ad that failed to show, carrying the shared ad-event fields plus an optional unfilled
 * reason; kotlinx.serialization tags it "adShowFailed" and skips environmentAttributes, which
 * decodes as null.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
@SerialName("adShowFailed")
data class AdShowFailedEvent(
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

    val unfilledReason: String?,

    @Transient
    override val environmentAttributes: EnvironmentAttributes? = null
) : AdEvent() {
    /**
     * EncodeDefault makes eventType always appear in the output, even though it matches its
     * default value, which the default JSON settings would otherwise leave out.
     */
    @EncodeDefault
    override val eventType: String = "adShowFailed"
}
