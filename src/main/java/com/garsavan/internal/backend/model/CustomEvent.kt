package com.garsavan.internal.backend.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonElement

/**
 * The event type is the caller's own camelCase name.
 */
@Serializable
@SerialName("custom")
internal data class CustomEvent(
    override val eventType: String,
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    override val customPayload: Map<String, JsonElement>? = null,
    @Transient override val environmentAttributes: EnvironmentAttributes? = null,
) : CoreEvent()
