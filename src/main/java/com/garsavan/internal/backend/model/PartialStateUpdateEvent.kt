/*
 * A state update event tagged partialStateUpdate. Its userStateAttributes may be null, and
 * copyWith replaces the map as a whole rather than merging into it.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonElement

@OptIn(ExperimentalSerializationApi::class)
@Serializable
@SerialName("partialStateUpdate")
internal data class PartialStateUpdateEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    override val userStateAttributes: Map<String, JsonElement>?,
    @Transient override val environmentAttributes: EnvironmentAttributes? = null,
) : StateUpdateEvent() {
    /**
     * Encoded even though it is a default, so the backend always receives this event kind.
     */
    @EncodeDefault
    override val eventType: String = "partialStateUpdate"
}
