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
