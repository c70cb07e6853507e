/*
 * Sealed serializable base for state-update events carrying optional user state as raw JSON.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal sealed class StateUpdateEvent : BaseEvent() {
    abstract val userStateAttributes: Map<String, JsonElement>?
}
