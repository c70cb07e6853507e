/*
 * An event recording a failed SDK initialization, with the SDK version and the given error
 * message. EventRepository.logSdkInitializeFailedEvent builds it from fresh shared fields.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@OptIn(ExperimentalSerializationApi::class)
@Serializable
@SerialName("sdkInitializeFailed")
internal data class SdkInitializeFailedEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    val sdkVersion: String,
    val errorMessage: String,
    @Transient override val environmentAttributes: EnvironmentAttributes? = null,
) : BaseEvent() {
    /**
     * A body constant that is always encoded and never changed by copy.
     */
    @EncodeDefault
    override val eventType: String = "sdkInitializeFailed"
}
