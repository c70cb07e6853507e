@file:JvmName("BaseEventKt")

package com.garsavan.internal.backend.model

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
