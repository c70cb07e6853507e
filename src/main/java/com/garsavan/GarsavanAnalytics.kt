/*
 * Declares the public analytics calls that AnalyticsImpl implements: each takes its JSON texts as
 * strings, which the implementation parses before the event is logged in the background.
 */
package com.garsavan

/**
 * Analytics events. Payloads and state attributes are JSON object texts.
 */
interface GarsavanAnalytics {
    fun logPurchaseEvent(
        productId: String,
        currencyCode: String,
        totalAmount: Double,
        status: String,
        errorCode: String?,
        referenceId: String?,
        customPayloadJson: String?,
    )
    fun logSessionStartEvent(customPayloadJson: String?)
    fun logInstallEvent(customPayloadJson: String?)
    fun logImpressionEvent(
        value: Double,
        type: String,
        mediator: String,
        source: String,
        placement: String?,
        customPayloadJson: String?,
    )
    fun logCustomEvent(eventType: String, customPayloadJson: String?)
    /**
     * This text is non-null, but AnalyticsImpl still turns a blank text into null attributes.
     */
    fun logFullStateUpdateEvent(userStateAttributesJson: String)
    fun logPartialStateUpdateEvent(userStateAttributesJson: String)
}
