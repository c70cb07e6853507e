/*
 * Adds suspend extension functions to EventRepository that turn loose call arguments into typed
 * analytics events and queue them. Each logger follows the same pattern: it calls
 * createBaseEventParams() for the shared eventId, appId, eventTime and userId, copies its own
 * arguments into one event model, and returns the Result from queueEvent. The two track helpers
 * reuse the ad loggers to report initialization errors, with every request and creative identifier
 * set to null. logSessionStartEvent calls refreshSession() between building and queuing its event.
 * logCustomEvent rejects an invalid eventType before it reads any base parameters.
 */
package com.garsavan.ads.internal.repository

import com.garsavan.internal.backend.model.AdClickedEvent
import com.garsavan.internal.backend.model.AdHiddenEvent
import com.garsavan.internal.backend.model.AdShowFailedEvent
import com.garsavan.internal.backend.model.BidResponseEvent
import com.garsavan.internal.backend.model.CustomEvent
import com.garsavan.internal.backend.model.EstimatedAdRevenueEvent
import com.garsavan.internal.backend.model.FullStateUpdateEvent
import com.garsavan.internal.backend.model.ImpressionEvent
import com.garsavan.internal.backend.model.InstallEvent
import com.garsavan.internal.backend.model.PartialStateUpdateEvent
import com.garsavan.internal.backend.model.PurchaseEvent
import com.garsavan.internal.backend.model.SessionStartEvent
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.serialization.json.JsonElement

/**
 * Log tag used only by logCustomEvent when it drops an event whose name fails validation.
 */
private const val TAG = "GarsavanAnalytics"

suspend fun EventRepository.logAdHiddenEvent(
    requestId: String?,
    adLoadId: String?,
    placementTag: String?,
    cpmFloorAdUnitId: String?,
    adFormat: String?,
    source: String?,
    creativeId: String?,
    isHoldout: Boolean,
    isInitSuccess: Boolean?
): Result<Boolean> {
    // The four shared identity and time fields come from here, so every event built in this file
    // carries the same kind of header.
    val params = createBaseEventParams()
    // The source argument is stored as adSource. This event type is given no mediationCountryCode
    // here.
    val event = AdHiddenEvent(
        eventId = params.eventId,
        appId = params.appId,
        eventTime = params.eventTime,
        userId = params.userId,
        requestId = requestId,
        adLoadId = adLoadId,
        cpmFloorAdUnitId = cpmFloorAdUnitId,
        adFormat = adFormat,
        adSource = source,
        creativeId = creativeId,
        isHoldout = isHoldout,
        isInitSuccess = isInitSuccess,
        placementTag = placementTag
    )
    // The queue's Result is passed back unchanged, so callers see any failure from queueEvent
    // directly.
    return queueEvent(event)
}

/**
 * This is for failures that happen before any ad request exists, so there are no request, load,
 * source, creative or floor identifiers to report.
 */
suspend fun EventRepository.trackAdShowFailedDueToInitializationError(
    adFormat: String?,
    errorMsg: String?,
    isInitSuccess: Boolean?,
    isHoldout: Boolean
) {
    // The Result from logAdShowFailedEvent is dropped because this function returns Unit, so
    // callers cannot observe a queueing failure.
    logAdShowFailedEvent(
        requestId = null,
        adLoadId = null,
        adFormat = adFormat,
        source = null,
        creativeId = null,
        isHoldout = isHoldout,
        isInitSuccess = isInitSuccess,
        errorMsg = errorMsg,
        cpmFloorAdUnitId = null
    )
}

suspend fun EventRepository.logAdShowFailedEvent(
    requestId: String?,
    adLoadId: String?,
    adFormat: String?,
    source: String?,
    creativeId: String?,
    isHoldout: Boolean,
    isInitSuccess: Boolean?,
    errorMsg: String?,
    cpmFloorAdUnitId: String?
): Result<Boolean> {
    val params = createBaseEventParams()
    // The errorMsg argument is recorded as unfilledReason, and mediationCountryCode is always null
    // for this event.
    val event = AdShowFailedEvent(
        eventId = params.eventId,
        appId = params.appId,
        eventTime = params.eventTime,
        userId = params.userId,
        requestId = requestId,
        adLoadId = adLoadId,
        cpmFloorAdUnitId = cpmFloorAdUnitId,
        adFormat = adFormat,
        adSource = source,
        creativeId = creativeId,
        mediationCountryCode = null,
        isHoldout = isHoldout,
        isInitSuccess = isInitSuccess,
        unfilledReason = errorMsg
    )
    return queueEvent(event)
}

suspend fun EventRepository.logAdClickedEvent(
    requestId: String?,
    adLoadId: String?,
    placementTag: String?,
    cpmFloorAdUnitId: String?,
    adFormat: String?,
    source: String?,
    creativeId: String?,
    isHoldout: Boolean,
    isInitSuccess: Boolean?
): Result<Boolean> {
    val params = createBaseEventParams()
    // Field mapping matches logAdHiddenEvent, except that mediationCountryCode is set explicitly
    // to null.
    val event = AdClickedEvent(
            eventId = params.eventId,
            appId = params.appId,
            eventTime = params.eventTime,
            userId = params.userId,
            requestId = requestId,
            adLoadId = adLoadId,
            cpmFloorAdUnitId = cpmFloorAdUnitId,
            adFormat = adFormat,
            adSource = source,
            creativeId = creativeId,
            mediationCountryCode = null,
            isHoldout = isHoldout,
            isInitSuccess = isInitSuccess,
            placementTag = placementTag
        )
    return queueEvent(event)
}

suspend fun EventRepository.logEstimatedAdRevenueEvent(
    requestId: String?,
    adLoadId: String?,
    placementTag: String?,
    cpmFloorAdUnitId: String?,
    adFormat: String?,
    source: String?,
    totalAmount: Double?,
    creativeId: String?,
    isHoldout: Boolean,
    isInitSuccess: Boolean?,
    placementFormat: String?,
    mediatorCountryCode: String?
): Result<Boolean> {
    val params = createBaseEventParams()
    // This is the only ad event in the file that carries totalAmount and placementFormat. The
    // mediatorCountryCode argument is renamed to mediationCountryCode here.
    val event = EstimatedAdRevenueEvent(
        eventId = params.eventId,
        appId = params.appId,
        eventTime = params.eventTime,
        userId = params.userId,
        requestId = requestId,
        adLoadId = adLoadId,
        cpmFloorAdUnitId = cpmFloorAdUnitId,
        adFormat = adFormat,
        adSource = source,
        creativeId = creativeId,
        mediationCountryCode = mediatorCountryCode,
        isHoldout = isHoldout,
        isInitSuccess = isInitSuccess,
        totalAmount = totalAmount,
        placementTag = placementTag,
        placementFormat = placementFormat
    )
    return queueEvent(event)
}

/**
 * Reports an initialization error as an unfilled bid response instead of as a separate event type.
 * For example, adFormat "banner" with errorMsg "init failed" produces isFilled=false,
 * unfilledReason "init failed", and both adFormat and placementFormat set to "banner".
 */
suspend fun EventRepository.trackSequentialCallDueToInitializationError(
    adFormat: String?,
    errorMsg: String?,
    isInitSuccess: Boolean?,
    isHoldout: Boolean
) {
    // As in the show-failed helper, the returned Result is discarded. Latency and winning bid are
    // null because no bid took place.
    logBidResponseEvent(
        requestId = null,
        adLoadId = null,
        placementTag = null,
        adFormat = adFormat,
        adSource = null,
        cpmFloorAdUnitId = null,
        isFilled = false,
        unfilledReason = errorMsg,
        winningBidValue = null,
        creativeId = null,
        isHoldout = isHoldout,
        isInitSuccess = isInitSuccess,
        latencyMillis = null,
        placementFormat = adFormat,
        mediatorCountryCode = null
    )
}

/**
 * isFilled is the only required non-null flag besides isHoldout. On a filled response
 * unfilledReason would usually be null and winningBidValue set, but this function does not enforce
 * any such combination.
 */
suspend fun EventRepository.logBidResponseEvent(
    requestId: String?,
    adLoadId: String?,
    placementTag: String?,
    adFormat: String?,
    adSource: String?,
    cpmFloorAdUnitId: String?,
    isFilled: Boolean,
    unfilledReason: String?,
    winningBidValue: Double?,
    creativeId: String?,
    isHoldout: Boolean,
    isInitSuccess: Boolean?,
    latencyMillis: Long?,
    placementFormat: String?,
    mediatorCountryCode: String?
): Result<Boolean> {
    val params = createBaseEventParams()
    // Every argument is copied across one-to-one, and mediatorCountryCode becomes
    // mediationCountryCode.
    val event = BidResponseEvent(
        eventId = params.eventId,
        appId = params.appId,
        eventTime = params.eventTime,
        userId = params.userId,
        requestId = requestId,
        adLoadId = adLoadId,
        cpmFloorAdUnitId = cpmFloorAdUnitId,
        adFormat = adFormat,
        adSource = adSource,
        creativeId = creativeId,
        mediationCountryCode = mediatorCountryCode,
        isHoldout = isHoldout,
        isInitSuccess = isInitSuccess,
        isFilled = isFilled,
        winningBidValue = winningBidValue,
        latencyMillis = latencyMillis,
        placementFormat = placementFormat,
        unfilledReason = unfilledReason,
        placementTag = placementTag
    )
    return queueEvent(event)
}

/**
 * Only amount is non-nullable. errorCode, referenceId and customPayload default to null, so a
 * successful purchase can be logged with just product, currency, amount and status.
 */
suspend fun EventRepository.logPurchaseEvent(
    productId: String?,
    currency: String?,
    amount: Double,
    status: String?,
    errorCode: String? = null,
    referenceId: String? = null,
    customPayload: Map<String, JsonElement>? = null
): Result<Boolean> {
    val params = createBaseEventParams()
    val event = PurchaseEvent(
        eventId = params.eventId,
        appId = params.appId,
        eventTime = params.eventTime,
        userId = params.userId,
        productId = productId,
        currency = currency,
        amount = amount,
        status = status,
        errorCode = errorCode,
        referenceId = referenceId,
        customPayload = customPayload
    )
    return queueEvent(event)
}

suspend fun EventRepository.logSessionStartEvent(
    customPayload: Map<String, JsonElement>? = null
): Result<Boolean> {
    val params = createBaseEventParams()
    // The base parameters were taken before refreshSession() runs, so this event's eventTime and
    // other header fields are computed before the refresh.
    val event = SessionStartEvent(
        eventId = params.eventId,
        appId = params.appId,
        eventTime = params.eventTime,
        userId = params.userId,
        customPayload = customPayload
    )
    // Start a new session before the event is queued
    refreshSession()
    // Because the refresh comes before queueEvent, the session-start event is queued after the new
    // session has begun.
    return queueEvent(event)
}

suspend fun EventRepository.logInstallEvent(
    customPayload: Map<String, JsonElement>? = null
): Result<Boolean> {
    val params = createBaseEventParams()
     // Install events are the only ones here that read environment attributes, and only appVersion
     // is taken from them.
     val environmentAttributes = getEnvironmentAttributes()
    val event = InstallEvent(
        eventId = params.eventId,
        appId = params.appId,
        eventTime = params.eventTime,
        userId = params.userId,
        appVersion = environmentAttributes.appVersion,
        customPayload = customPayload
    )
    return queueEvent(event)
}

/**
 * value is required and non-null. placement and customPayload default to null, so an impression
 * can be logged with just value, type, mediator and source.
 */
suspend fun EventRepository.logImpressionEvent(
    value: Double,
    type: String?,
    mediator: String?,
    source: String?,
    placement: String? = null,
    customPayload: Map<String, JsonElement>? = null
): Result<Boolean> {
    val params = createBaseEventParams()
    val event = ImpressionEvent(
        eventId = params.eventId,
        appId = params.appId,
        eventTime = params.eventTime,
        userId = params.userId,
        value = value,
        type = type,
        mediator = mediator,
        source = source,
        placement = placement,
        customPayload = customPayload
    )
    return queueEvent(event)
}

suspend fun EventRepository.logFullStateUpdateEvent(
    attributes: Map<String, JsonElement>?
): Result<Boolean> {
    val params = createBaseEventParams()
    // Passing null attributes still queues an event, with a null userStateAttributes.
    val event = FullStateUpdateEvent(
        eventId = params.eventId,
        appId = params.appId,
        eventTime = params.eventTime,
        userId = params.userId,
        userStateAttributes = attributes
    )
    return queueEvent(event)
}

suspend fun EventRepository.logPartialStateUpdateEvent(
    attributes: Map<String, JsonElement>?
): Result<Boolean> {
    val params = createBaseEventParams()
    // Built the same way as the full update; only the event class tells the two kinds of state
    // update apart.
    val event = PartialStateUpdateEvent(
        eventId = params.eventId,
        appId = params.appId,
        eventTime = params.eventTime,
        userId = params.userId,
        userStateAttributes = attributes
    )
    return queueEvent(event)
}

/**
 * properties defaults to null, so a custom event may be sent with just a name.
 */
suspend fun EventRepository.logCustomEvent(
    eventType: String,
    properties: Map<String, JsonElement>? = null
): Result<Boolean> {
    // Validate camelCase eventType
    val camelCaseRegex = "^[a-z]+(?:[A-Z][a-z]*)*$".toRegex()
    // The pattern requires one or more lowercase letters, followed by groups that each start with
    // a single capital. "levelComplete" passes, and so does "levelUP", since each capital may have
    // zero lowercase letters after it. "LevelComplete", "level2", "level_complete" and the empty
    // string all fail.
    if (!camelCaseRegex.matches(eventType)) {
        val error = "Custom eventType '$eventType' is invalid. " +
                "Must contain only letters in camelCase"
        // Rejected names are logged at error level so they are visible even though nothing is
        // queued.
        GarsavanLogger.error(TAG, "Event dropped: $error")
        // The function returns a failure Result instead of throwing, and createBaseEventParams is
        // never called for a rejected name.
        return Result.failure(IllegalArgumentException(error))
    }

    val params = createBaseEventParams()
    // The validated eventType is stored as given, and properties become the event's customPayload.
    val event = CustomEvent(
        eventType = eventType,
        eventId = params.eventId,
        appId = params.appId,
        eventTime = params.eventTime,
        userId = params.userId,
        customPayload = properties
    )
    return queueEvent(event)
}
