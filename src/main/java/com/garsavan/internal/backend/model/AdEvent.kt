package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

/**
 * Represents a base class for advertisement-related analytics events.
 *
 * This sealed class is designed to standardize and capture relevant information
 * related to various advertisement events, such as ad clicks, hidden ads, failed ad shows,
 * bid responses and revenue estimations.
 *
 * Subclasses extending this base class should provide specific details associated
 * with their respective advertisement event.
 */
@Serializable
sealed class AdEvent : BaseEvent() {
    /**
     * Null when the event has no ad unit, e.g. when initialization failed.
     */
    abstract val cpmFloorAdUnitId: String?

    /**
     * These identifiers may be null too, when no ad was loaded.
     */
    abstract val adFormat: String?
    abstract val adLoadId: String?
    abstract val mediationCountryCode: String?
    abstract val requestId: String?

    /** Represents the name of the SDK or service providing the advertisement */
    abstract val adSource: String?
    /** Specifies whether the initialization of the advertising SDK succeeded */
    abstract val isInitSuccess: Boolean?
    /** Indicates whether the user or device is in a holdout group. */
    abstract val isHoldout: Boolean?
    abstract val creativeId: String?
}
