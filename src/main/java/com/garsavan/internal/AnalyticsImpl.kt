/*
 * Implements the public analytics calls. Each JSON text is turned into a map, and the map is
 * passed with the other arguments to the matching EventRepository extension in a coroutine on the
 * shared scope. Every method returns as soon as that coroutine is launched. The caller never sees
 * the repository's result or any failure that happens during delivery.
 */
package com.garsavan.internal

import com.garsavan.GarsavanAnalytics
import com.garsavan.ads.internal.repository.logCustomEvent
import com.garsavan.ads.internal.repository.logFullStateUpdateEvent
import com.garsavan.ads.internal.repository.logImpressionEvent
import com.garsavan.ads.internal.repository.logInstallEvent
import com.garsavan.ads.internal.repository.logPartialStateUpdateEvent
import com.garsavan.ads.internal.repository.logPurchaseEvent
import com.garsavan.ads.internal.repository.logSessionStartEvent
import com.garsavan.internal.repository.EventRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

/**
 * The JSON texts are parsed on the calling thread, so malformed JSON throws there; the events are
 * then logged in the background.
 */
internal class AnalyticsImpl(
    private val scope: CoroutineScope,
    private val eventRepository: EventRepository,
) : GarsavanAnalytics {

    /**
     * A null or blank text gives null, so no payload is sent. "{}" gives an empty map. A malformed
     * text throws from parseToJsonElement. Valid JSON that is not an object, such as "[1]", throws
     * from jsonObject.
     */
    private fun String?.toJsonMap(): Map<String, JsonElement>? =
        if (isNullOrBlank()) null else Json.parseToJsonElement(this).jsonObject

    override fun logPurchaseEvent(
        productId: String,
        currencyCode: String,
        totalAmount: Double,
        status: String,
        errorCode: String?,
        referenceId: String?,
        customPayloadJson: String?,
    ) {
        val customPayload = customPayloadJson.toJsonMap()
        // The coroutine captures the parsed map rather than the text, so it does no parsing work
        // of its own.
        scope.launch {
            eventRepository.logPurchaseEvent(productId, currencyCode, totalAmount, status, errorCode, referenceId, customPayload)
        }
    }

    override fun logSessionStartEvent(customPayloadJson: String?) {
        val customPayload = customPayloadJson.toJsonMap()
        scope.launch { eventRepository.logSessionStartEvent(customPayload) }
    }

    override fun logInstallEvent(customPayloadJson: String?) {
        val customPayload = customPayloadJson.toJsonMap()
        scope.launch { eventRepository.logInstallEvent(customPayload) }
    }

    override fun logImpressionEvent(
        value: Double,
        type: String,
        mediator: String,
        source: String,
        placement: String?,
        customPayloadJson: String?,
    ) {
        val customPayload = customPayloadJson.toJsonMap()
        scope.launch { eventRepository.logImpressionEvent(value, type, mediator, source, placement, customPayload) }
    }

    override fun logCustomEvent(eventType: String, customPayloadJson: String?) {
        val customPayload = customPayloadJson.toJsonMap()
        scope.launch { eventRepository.logCustomEvent(eventType, customPayload) }
    }

    override fun logFullStateUpdateEvent(userStateAttributesJson: String) {
        // Although the parameter is non-null, a blank text reaches the repository as null
        // attributes.
        val attributes = userStateAttributesJson.toJsonMap()
        scope.launch { eventRepository.logFullStateUpdateEvent(attributes) }
    }

    override fun logPartialStateUpdateEvent(userStateAttributesJson: String) {
        val attributes = userStateAttributesJson.toJsonMap()
        scope.launch { eventRepository.logPartialStateUpdateEvent(attributes) }
    }
}
