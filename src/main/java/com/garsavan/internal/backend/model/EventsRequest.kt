/*
 * Serializes a batch of events into one JSON object. The environment attributes are @Transient in
 * every event class, so this serializer adds them back by hand, nested under their own key. Each
 * event is encoded through the polymorphic BaseEvent serializer, so every subclass must be
 * registered as a subclass of BaseEvent.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.ClassDiscriminatorMode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Sent as {"events": [...]}: each event's own fields (its eventType names it) with its
 * environment attributes under "environmentAttributes".
 */
@Serializable(with = EventsRequest.Serializer::class)
internal class EventsRequest(val events: List<BaseEvent>) {
    @OptIn(ExperimentalSerializationApi::class)
    internal object Serializer : KSerializer<EventsRequest> {
        /**
         * This is a private Json instance, so these settings apply whatever Json the outer encoder
         * uses.
         */
        private val json = Json {
            // Defaulted fields, such as a null customPayload or placement, are still written.
            encodeDefaults = true
            // With the type discriminator dropped, the event kind appears only through each
            // class's own eventType field.
            classDiscriminatorMode = ClassDiscriminatorMode.NONE
        }
        /**
         * The JsonObject descriptor is borrowed because the output is built and written as a
         * JsonObject.
         */
        override val descriptor = JsonObject.serializer().descriptor

        override fun serialize(encoder: Encoder, value: EventsRequest) {
            val events = value.events.map { event ->
                val fields = json.encodeToJsonElement(BaseEvent.serializer(), event).jsonObject
                // An event without attributes is sent with its own fields only.
                val attributes = event.environmentAttributes ?: return@map fields
                JsonObject(fields + ("environmentAttributes" to JsonObject(attributes.toJsonMap())))
            }
            encoder.encodeSerializableValue(JsonObject.serializer(), JsonObject(mapOf("events" to JsonArray(events))))
        }

        /**
         * Calling deserialize always throws IllegalStateException.
         */
        override fun deserialize(decoder: Decoder): EventsRequest = error("EventsRequest is only sent")
    }
}
