package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

/**
 * The `BaseEvent` sealed class represents the foundational structure for all event data captured within
 * the system's analytics framework.
 *
 * This class encapsulates key metadata and context, including `environment attributes`.
 */
@Serializable
sealed class BaseEvent {
    /**
     * withEnvironmentAttributes rebuilds each subclass with copy(), so every new subclass needs a
     * branch there.
     */
    abstract val eventTime: Long
    abstract val userId: String
    abstract val appId: String
    abstract val eventId: String
    abstract val eventType: String
    abstract val environmentAttributes: EnvironmentAttributes?
}

/**
 * Updates the `environmentAttributes` of a `BaseEvent` instance and returns a new immutable instance
 * with the updated values.
 *
 * The method uses Kotlin's `when` with smart-casting to ensure type safety when copying the
 * data class of each `BaseEvent` subclass.
 *
 * @param attrs The new `EnvironmentAttributes` instance to assign to the `environmentAttributes` property.
 * @return A new `BaseEvent` instance with the updated `environmentAttributes`.
 */
internal fun BaseEvent.withEnvironmentAttributes(attrs: EnvironmentAttributes): BaseEvent =
    when (val event = this) {
        is PurchaseEvent -> event.copy(environmentAttributes = attrs)
        is SessionStartEvent -> event.copy(environmentAttributes = attrs)
        is InstallEvent -> event.copy(environmentAttributes = attrs)
        is ImpressionEvent -> event.copy(environmentAttributes = attrs)
        is CustomEvent -> event.copy(environmentAttributes = attrs)
        is FullStateUpdateEvent -> event.copy(environmentAttributes = attrs)
        is PartialStateUpdateEvent -> event.copy(environmentAttributes = attrs)
        is AdShowFailedEvent -> event.copy(environmentAttributes = attrs)
        is AdHiddenEvent -> event.copy(environmentAttributes = attrs)
        is AdClickedEvent -> event.copy(environmentAttributes = attrs)
        is BidResponseEvent -> event.copy(environmentAttributes = attrs)
        is EstimatedAdRevenueEvent -> event.copy(environmentAttributes = attrs)
        is SdkInitializeAttemptEvent -> event.copy(environmentAttributes = attrs)
        is SdkInitializeFailedEvent -> event.copy(environmentAttributes = attrs)
        is EventEvictionEvent -> event.copy(environmentAttributes = attrs)
    }
