/*
 * Serializable session-start event that supplies the fields declared by CoreEvent and always
 * encodes its type string.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonElement

/**
 * Serial name used in polymorphic JSON; it matches the eventType value below.
 */
@SerialName("sessionStart")
@Serializable
internal data class SessionStartEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    override val customPayload: Map<String, JsonElement>? = null,
    @Transient override val environmentAttributes: EnvironmentAttributes? = null
) : CoreEvent() {

    // Always written, even when the encoder skips default values
    @EncodeDefault
    override val eventType: String = "sessionStart"
}
