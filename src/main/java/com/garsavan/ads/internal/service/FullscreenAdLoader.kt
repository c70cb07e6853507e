/*
 * Loads fullscreen ads of one format through a FullscreenAdapter and logs every load outcome. init
 * launches a coroutine: a trial response stores the loading strategy and fetches ad units under a
 * new request id, while a holdout response fetches nothing. loadGarsavan waits for that job, uses
 * the publisher's fallback unit when no units were stored, and hands the list to parallel or
 * sequential loading. loadHoldout loads one given unit directly, and init must run before
 * loadGarsavan.
 */
package com.garsavan.ads.internal.service

import com.garsavan.GarsavanSdk
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.toGarsavanAd
import com.garsavan.ads.internal.adapter.LoadEvent
import com.garsavan.ads.internal.adapter.applovin.AdInstanceOperations
import com.garsavan.ads.internal.adapter.applovin.FullscreenAdapter
import com.garsavan.ads.internal.model.ApplovinAdUnit
import com.garsavan.ads.internal.repository.logBidResponseEvent
import com.garsavan.internal.initialization.InitResponse
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.GarsavanLogger
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Yields null while GarsavanSdk.smartFloors is unset, so the logged init-success flag can be true,
 * false or null.
 */
private fun isGarsavanInitialized(): Boolean? = GarsavanSdk.smartFloors?.isSuccess

internal class FullscreenAdLoader(
    private val scope: CoroutineScope,
    private val eventRepository: EventRepository,
    private val fullscreenAdapter: FullscreenAdapter,
    private val adInstanceOperations: AdInstanceOperations,
    private val adFormatType: GarsavanAdFormatType,
    private val uniqueIdGenerator: UniqueIdGenerator,
    private val mediatorCountryCodeProvider: () -> String?,
) {
    /**
     * Marked volatile so that a job assigned in init is seen by loadGarsavan callers on other
     * threads.
     */
    @Volatile
    private var fetchAdUnitIdsJob: Job? = null

    /**
     * Set only by a trial init. It stays null for holdout users, which makes loadGarsavan throw.
     */
    private var loadingStrategy: InitResponse.Trial.LoadingStrategy? = null

    /**
     * Written only when the fetch succeeds. After a failed fetch or a holdout init it keeps its
     * previous value (null at first), and loadGarsavan then falls back to the publisher unit.
     */
    var requestIdWithAdUnitIds: Pair<String, List<ApplovinAdUnit>>? = null
        private set

    // Ad unit ids that come before the last one when loading sequentially
    private val _sequentialLoadingB2BAdUnits = mutableListOf<String>()

    /**
     * Returns a copy, so callers never see later additions. With fetched units A, B and C under
     * SEQUENTIAL, it holds A and B.
     */
    val sequentialLoadingB2BAdUnits: List<String>
        get() = _sequentialLoadingB2BAdUnits.toList()

    /**
     * Returns the launched fetch job and also stores it for loadGarsavan; a second call replaces
     * the stored job.
     */
    fun init(
        response: InitResponse,
        mediationCountryCode: String,
        fetchAdUnitIds: suspend (GarsavanAdFormatType, String, String) -> Result<List<ApplovinAdUnit>>,
    ): Job {
        val job =
            scope.launch {
                when (response) {
                    is InitResponse.Trial -> {
                        loadingStrategy = response.loadingStrategy
                        // One id per init, shared by the fetch and by every later trial load that
                        // uses these units.
                        val requestId = uniqueIdGenerator()
                        // Only success is handled; a failed Result is dropped and leaves the
                        // stored state untouched.
                        fetchAdUnitIds(adFormatType, requestId, mediationCountryCode)
                            .onSuccess { adUnits ->
                                GarsavanLogger.info(TAG, "AdUnitIds to be used for fetching $adFormatType $adUnits with requestId $requestId")
                                // Assigned before the sequential check so that the early return
                                // below still keeps the fetched units.
                                requestIdWithAdUnitIds = requestId to adUnits
                                if (response.loadingStrategy == InitResponse.Trial.LoadingStrategy.SEQUENTIAL) {
                                    // Zero or one unit leaves nothing ahead of the last one, so
                                    // the coroutine ends without adding any.
                                    if (adUnits.size <= 1) return@launch
                                    adUnits.dropLast(1).forEach { unit ->
                                        _sequentialLoadingB2BAdUnits.add(unit.adUnitId)
                                    }
                                }
                            }
                    }

                    is InitResponse.Holdout -> {
                        // Strategy and units stay unset here. loadGarsavan would build the
                        // fallback unit and then throw on the missing strategy, so holdout loads
                        // go through loadHoldout.
                        GarsavanLogger.info(TAG, "Holdout user - skipping ad unit pre-fetch for $adFormatType")
                    }
                }
            }
        fetchAdUnitIdsJob = job
        return job
    }

    suspend fun loadGarsavan(
        placementFormat: GarsavanAdFormatType,
        fallbackAdUnitId: String,
    ): LoadEvent {
        // Throws IllegalStateException if init was never called.
        val job = checkNotNull(fetchAdUnitIdsJob) { "`AdLoader.init()` was not called" }
        // Suspends until the fetch finishes so the stored units read below are final; a completed
        // or cancelled job is not awaited.
        if (job.isActive) {
            GarsavanLogger.info(TAG, "AdUnitIds for $adFormatType are still being fetched, waiting...")
            job.join()
        }
        // When nothing was stored, a fresh request id is generated and the publisher unit is used
        // with a 300-second timeout, no request-level floor, a zero bid floor and a zero low-CPM
        // percentage.
        val (requestId, adUnits) =
            requestIdWithAdUnitIds ?: run {
                GarsavanLogger.info(TAG, "RequestIdWithAdUnitIds is null, falling back to publisher-provided ad unit ID $adFormatType $fallbackAdUnitId")
                uniqueIdGenerator() to
                    listOf(
                        ApplovinAdUnit(
                            adUnitId = fallbackAdUnitId,
                            timeoutSecs = HOLDOUT_TIMEOUT.inWholeSeconds,
                            null,
                            0.0,
                            0.0f,
                        ),
                    )
            }
        // A fetch may succeed with an empty list. The same fallback unit is used then, but the
        // fetched request id is kept.
        val finalAdUnits =
            adUnits.ifEmpty {
                GarsavanLogger.info(TAG, "AdUnitIds is empty, falling back to publisher-provided ad unit ID $adFormatType $fallbackAdUnitId")
                listOf(
                    ApplovinAdUnit(
                        adUnitId = fallbackAdUnitId,
                        timeoutSecs = HOLDOUT_TIMEOUT.inWholeSeconds,
                        null,
                        0.0,
                        0.0f,
                    ),
                )
            }
        // Checked after the fallback is chosen, so a holdout user reaching here still fails with
        // IllegalStateException.
        val strategy =
            loadingStrategy ?: error(
                "loadGarsavan() called but loadingStrategy is null. Use loadHoldout() for holdout users.",
            )
        return loadAd(
            adUnits = finalAdUnits,
            placementFormat = placementFormat,
            requestId = requestId,
            loadingStrategy = strategy,
        )
    }

    /**
     * Ignores init state and the fetch job. The caller supplies the request id, and one unit is
     * built with the 300-second timeout and no floors.
     */
    suspend fun loadHoldout(
        adUnitId: String,
        requestId: String,
    ): LoadEvent {
        val adUnit =
            ApplovinAdUnit(
                adUnitId = adUnitId,
                timeoutSecs = HOLDOUT_TIMEOUT.inWholeSeconds,
                null,
                0.0,
                0.0f,
            )

        // A failed load becomes NoFill carrying the error message, or "Unknown error" when it has
        // none, together with the holdout unit id.
        return fullscreenAdapter
            .loadAdHoldout(
                adFormatType = adFormatType,
                adUnit = adUnit,
                requestId = requestId,
                trackAdSequentialCall = ::trackAdSequentialCall,
                adInstanceOperations = adInstanceOperations,
            ).fold(
                onSuccess = { ad -> LoadEvent.Success(ad.toGarsavanAd()) },
                onFailure = { error ->
                    LoadEvent.NoFill(
                        garsavanAdError =
                            GarsavanAdError(
                                message = error.message ?: "Unknown error",
                                adUnitId = adUnitId,
                            ),
                    )
                },
            )
    }

    /**
     * The when is an expression covering both strategies, so a new strategy value will not compile
     * until it gets a branch here.
     */
    private suspend fun loadAd(
        adUnits: List<ApplovinAdUnit>,
        placementFormat: GarsavanAdFormatType,
        requestId: String,
        loadingStrategy: InitResponse.Trial.LoadingStrategy,
    ): LoadEvent {
        val result =
            when (loadingStrategy) {
                InitResponse.Trial.LoadingStrategy.PARALLEL ->
                    fullscreenAdapter.loadAdParallel(
                        adFormatType = adFormatType,
                        placementFormat = placementFormat,
                        adUnits = adUnits,
                        requestId = requestId,
                        trackAdSequentialCall = ::trackAdSequentialCall,
                        adInstanceOperations = adInstanceOperations,
                    )

                InitResponse.Trial.LoadingStrategy.SEQUENTIAL ->
                    fullscreenAdapter.loadAdSequential(
                        adFormatType = adFormatType,
                        placementFormat = placementFormat,
                        adUnits = adUnits,
                        requestId = requestId,
                        trackAdSequentialCall = ::trackAdSequentialCall,
                        adInstanceOperations = adInstanceOperations,
                    )
            }
        // Unlike loadHoldout, a NoFill here carries a null adUnitId instead of naming one of the
        // possibly several units.
        return result.fold(
            onSuccess = { ad -> LoadEvent.Success(ad.toGarsavanAd()) },
            onFailure = { error ->
                LoadEvent.NoFill(
                    garsavanAdError =
                        GarsavanAdError(
                            message = error.message ?: "Unknown error",
                            adUnitId = null,
                        ),
                )
            },
        )
    }

    /**
     * Passed as the adapter callback on every load path. isFilled is true when loadFailMessage is
     * null or blank, so "" counts as filled, while "no fill" is logged as unfilled with that
     * reason.
     */
    private fun trackAdSequentialCall(
        ad: GarsavanAdInternal,
        placementFormat: GarsavanAdFormatType,
        isHoldout: Boolean,
        loadFailMessage: String?,
    ) {
        // Logging runs on the loader's scope, so the adapter callback returns at once; cancelling
        // that scope drops pending log events.
        scope.launch {
            eventRepository.logBidResponseEvent(
                requestId = ad.requestId,
                adLoadId = ad.adLoadId,
                placementTag = ad.placementTag,
                adFormat = ad.adFormat,
                adSource = ad.networkName,
                cpmFloorAdUnitId = ad.adUnitId,
                isFilled = loadFailMessage.isNullOrBlank(),
                unfilledReason = loadFailMessage,
                winningBidValue = ad.revenue,
                creativeId = ad.creativeId,
                isHoldout = isHoldout,
                isInitSuccess = isGarsavanInitialized(),
                latencyMillis = ad.latency,
                placementFormat = placementFormat.name,
                mediatorCountryCode = mediatorCountryCodeProvider(),
            )
        }
    }

    companion object {
        private const val TAG = "AdLoader"
        /**
         * Converts to 300 through inWholeSeconds, the timeout for every fallback and holdout unit.
         */
        private val HOLDOUT_TIMEOUT = 5.minutes
    }
}
