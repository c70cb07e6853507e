package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The `CoreEvent` sealed class represents the core analytics events (purchase, session start,
 * install, impression and custom events).
 *
 * This class adds an optional `custom payload` to the data of [BaseEvent].
 */
@Serializable
sealed class CoreEvent : BaseEvent() {
    /**
     * Nullable, so an event may carry no payload, and copyWith(null) removes an existing one.
     */
    abstract val customPayload: Map<String, JsonElement>?
}
