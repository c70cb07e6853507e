/*
 * Builds changed copies of analytics events and turns environment attributes into a JSON map. Each
 * copy helper matches the concrete data class with an exhaustive when over the sealed type and
 * calls its copy, so the original event is left as it was.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

/** Converts [EnvironmentAttributes] data class to map. */
internal fun EnvironmentAttributes.toJsonMap(): Map<String, JsonElement> =
    Json.encodeToJsonElement(EnvironmentAttributes.serializer(), this).jsonObject

/**
 * Only customPayload changes; passing null clears the payload on the copy.
 */
internal fun CoreEvent.copyWith(customPayload: Map<String, JsonElement>?): CoreEvent =
    when (val event = this) {
        is PurchaseEvent -> event.copy(customPayload = customPayload)
        is SessionStartEvent -> event.copy(customPayload = customPayload)
        is InstallEvent -> event.copy(customPayload = customPayload)
        is ImpressionEvent -> event.copy(customPayload = customPayload)
        is CustomEvent -> event.copy(customPayload = customPayload)
    }

/**
 * A new subclass of the sealed type will not compile here until it gets a branch.
 */
internal fun StateUpdateEvent.copyWith(userStateAttributes: Map<String, JsonElement>): StateUpdateEvent =
    when (val event = this) {
        is FullStateUpdateEvent -> event.copy(userStateAttributes = userStateAttributes)
        is PartialStateUpdateEvent -> event.copy(userStateAttributes = userStateAttributes)
    }
