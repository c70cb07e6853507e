/*
 * A purchase event with a non-null amount. The product, currency and status are nullable here,
 * even though AnalyticsImpl always receives them as non-null strings. The errorCode, referenceId
 * and customPayload default to null and are written as null.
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
@SerialName("purchase")
internal data class PurchaseEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    val productId: String?,
    val currency: String?,
    val amount: Double,
    val status: String?,
    val errorCode: String? = null,
    val referenceId: String? = null,
    override val customPayload: Map<String, JsonElement>? = null,
    @Transient override val environmentAttributes: EnvironmentAttributes? = null,
) : CoreEvent() {
    /**
     * A body constant, so it is always encoded and copy cannot change it.
     */
    @EncodeDefault
    override val eventType: String = "purchase"
}
