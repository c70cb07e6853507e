/*
 * Records the lifecycle of a banner or MREC ad view as analytics events: load success and failure,
 * estimated revenue, clicks and display failures. Each public method launches a coroutine in the
 * injected scope and makes one call to an EventRepository extension, so callers return immediately
 * and the write happens asynchronously. Every event carries the request ID fixed at construction.
 * Holdout status, init success and the mediator country code are read through lambdas inside each
 * launched coroutine, so they reflect state when the coroutine runs, not when the tracker was
 * built.
 */
package com.garsavan.ads.internal

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.repository.logAdClickedEvent
import com.garsavan.ads.internal.repository.logAdShowFailedEvent
import com.garsavan.ads.internal.repository.logBidResponseEvent
import com.garsavan.ads.internal.repository.logEstimatedAdRevenueEvent
import com.garsavan.internal.repository.EventRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * event tracker for AdView ads.
 */
internal class AdViewEventTracker(
    private val eventRepository: EventRepository,
    private val scope: CoroutineScope,
    private val requestId: String,
    private val isInitSuccess: () -> Boolean?,
    private val isHoldout: () -> Boolean,
    private val adFormat: GarsavanAdFormatType,
    private val mediatorCountryCodeProvider: () -> String?,
) {

    /**
     * The enum constant's name, for example "BANNER", is sent as both adFormat and placementFormat
     * in every event.
     */
    private val placementFormat = adFormat.name

    init {
        // Constructing a tracker with any other format throws IllegalArgumentException, so every
        // instance is limited to BANNER or MREC.
        require(adFormat == GarsavanAdFormatType.BANNER || adFormat == GarsavanAdFormatType.MREC) {
            "AdViewEventTracker only supports BANNER or MREC format, got: $adFormat"
        }
    }

    fun trackLoadSuccess(ad: GarsavanAdInternal) {
        scope.launch {
            // For a filled response, the ad's revenue is reported as the winning bid value along
            // with the ad's own latency, and unfilledReason stays null.
            eventRepository.logBidResponseEvent(
                requestId = requestId,
                adLoadId = ad.adLoadId,
                placementTag = ad.placementTag,
                adFormat = placementFormat,
                adSource = ad.networkName,
                cpmFloorAdUnitId = ad.adUnitId,
                isFilled = true,
                unfilledReason = null,
                winningBidValue = ad.revenue,
                creativeId = ad.creativeId,
                isHoldout = isHoldout(),
                isInitSuccess = isInitSuccess(),
                latencyMillis = ad.latency,
                placementFormat = placementFormat,
                mediatorCountryCode = mediatorCountryCodeProvider(),
            )
        }
    }

    /**
     * Used when no ad object exists, so the caller passes the ad unit and load IDs directly.
     */
    fun trackLoadFailed(adUnitId: String, adLoadId: String, errorMsg: String) {
        scope.launch {
            // For an unfilled response, the placement tag is an empty string, and source, bid
            // value, creative and latency are null, with errorMsg given as the reason.
            eventRepository.logBidResponseEvent(
                requestId = requestId,
                adLoadId = adLoadId,
                placementTag = "",
                adFormat = placementFormat,
                adSource = null,
                cpmFloorAdUnitId = adUnitId,
                isFilled = false,
                unfilledReason = errorMsg,
                winningBidValue = null,
                creativeId = null,
                isHoldout = isHoldout(),
                isInitSuccess = isInitSuccess(),
                latencyMillis = null,
                placementFormat = placementFormat,
                mediatorCountryCode = mediatorCountryCodeProvider(),
            )
        }
    }

    fun trackRevenue(ad: GarsavanAdInternal) {
        scope.launch {
            // Reports the ad's revenue as totalAmount under its network name, with no fill status
            // or latency, unlike the bid response.
            eventRepository.logEstimatedAdRevenueEvent(
                requestId = requestId,
                adLoadId = ad.adLoadId,
                placementTag = ad.placementTag,
                cpmFloorAdUnitId = ad.adUnitId,
                adFormat = placementFormat,
                source = ad.networkName,
                totalAmount = ad.revenue,
                creativeId = ad.creativeId,
                isHoldout = isHoldout(),
                isInitSuccess = isInitSuccess(),
                placementFormat = placementFormat,
                mediatorCountryCode = mediatorCountryCodeProvider(),
            )
        }
    }

    /**
     * Clicks carry the ad's placement tag, as load and revenue events do, but no revenue or
     * country codes.
     */
    fun trackClicked(ad: GarsavanAdInternal) {
        scope.launch {
            eventRepository.logAdClickedEvent(
                requestId = requestId,
                adLoadId = ad.adLoadId,
                placementTag = ad.placementTag,
                cpmFloorAdUnitId = ad.adUnitId,
                adFormat = placementFormat,
                source = ad.networkName,
                creativeId = ad.creativeId,
                isHoldout = isHoldout(),
                isInitSuccess = isInitSuccess(),
            )
        }
    }

    fun trackDisplayFailed(ad: GarsavanAdInternal, errorMsg: String) {
        scope.launch {
            // Display failures omit the placement tag and mediator country code, and send the
            // error message with the ad's network, creative and ad unit IDs.
            eventRepository.logAdShowFailedEvent(
                requestId = requestId,
                adLoadId = ad.adLoadId,
                adFormat = placementFormat,
                source = ad.networkName,
                creativeId = ad.creativeId,
                isHoldout = isHoldout(),
                isInitSuccess = isInitSuccess(),
                errorMsg = errorMsg,
                cpmFloorAdUnitId = ad.adUnitId,
            )
        }
    }
}
