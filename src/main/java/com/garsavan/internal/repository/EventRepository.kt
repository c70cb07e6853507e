/*
 * Gives each event its common id, app id, timestamp and user id, then hands it to the events
 * client. createBaseEventParams is called once per event, so every event gets a new random UUID
 * and the time at which it was built. queueEvent marks activity and attaches the current
 * environment attributes before queuing. The client's Result is returned unchanged to the caller.
 */
package com.garsavan.internal.repository

import com.garsavan.internal.backend.EventsApiClient
import com.garsavan.internal.backend.model.BaseEvent
import com.garsavan.internal.backend.model.EnvironmentAttributes
import com.garsavan.internal.backend.model.SdkInitializeAttemptEvent
import com.garsavan.internal.backend.model.SdkInitializeFailedEvent
import com.garsavan.internal.backend.model.withEnvironmentAttributes
import com.garsavan.internal.service.AttributesProvider
import com.garsavan.internal.service.TimeProvider
import java.util.UUID

/**
 * Builds events with the fields every event shares and queues them, with the environment
 * attributes of the moment, for delivery.
 */
class EventRepository internal constructor(
    private val eventsApiClient: EventsApiClient,
    private val appId: String,
    private val timeProvider: TimeProvider,
    private val internalUserId: String,
    private val sdkVersion: String,
    private val deviceInfoProvider: AttributesProvider,
) {
    /**
     * A plain holder for the four shared fields, which each log method passes to an event
     * constructor in order.
     */
    class BaseEventParams(val eventId: String, val appId: String, val eventTime: Long, val userId: String)

    /**
     * The time is taken here, so an event that is built and queued later keeps the time it was
     * created.
     */
    fun createBaseEventParams() = BaseEventParams(
        eventId = UUID.randomUUID().toString(),
        appId = appId,
        eventTime = timeProvider.currentTimeMillis(),
        userId = internalUserId,
    )

    suspend fun getEnvironmentAttributes(): EnvironmentAttributes = deviceInfoProvider.get()

    suspend fun refreshSession() = deviceInfoProvider.refreshSession()

    suspend fun queueEvent(event: BaseEvent): Result<Boolean> {
        /**
         * Every queued event, whatever its type, counts as activity for the attributes provider,
         * and this happens before the attributes are read.
         */
        deviceInfoProvider.updateActivityTime()
        /**
         * The attributes are attached at queue time; EventsRequest later writes them under
         * environmentAttributes.
         */
        return eventsApiClient.queueEvent(event.withEnvironmentAttributes(getEnvironmentAttributes()))
    }

    suspend fun logSdkInitializeAttemptEvent(): Result<Boolean> {
        val params = createBaseEventParams()
        return queueEvent(
            SdkInitializeAttemptEvent(params.eventId, params.appId, params.eventTime, params.userId, sdkVersion),
        )
    }

    /**
     * The error message is sent exactly as given, and sdkVersion comes from the constructor.
     */
    suspend fun logSdkInitializeFailedEvent(errorMessage: String): Result<Boolean> {
        val params = createBaseEventParams()
        return queueEvent(
            SdkInitializeFailedEvent(params.eventId, params.appId, params.eventTime, params.userId, sdkVersion, errorMessage),
        )
    }
}
