/*
 * An ad impression event with a revenue value and a nullable type, mediator and source. Placement
 * and customPayload default to null, and EventsRequest still writes them as null.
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
@SerialName("impression")
internal data class ImpressionEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    val value: Double,
    val type: String?,
    val mediator: String?,
    val source: String?,
    val placement: String? = null,
    override val customPayload: Map<String, JsonElement>? = null,
    @Transient override val environmentAttributes: EnvironmentAttributes? = null,
) : CoreEvent() {
    /**
     * A body constant, so copy and equals ignore it and the JSON always says impression.
     */
    @EncodeDefault
    override val eventType: String = "impression"
}
