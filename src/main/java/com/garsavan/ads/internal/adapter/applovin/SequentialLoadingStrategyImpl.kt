/*
 * Loads a fullscreen ad from an ordered list of AppLovin ad units, with the first unit as the
 * preferred high ad and the last as the fallback, and keeps trying for the high ad in the
 * background when only the fallback came back. loadAdSequential sets a timeout on each unit and
 * picks the high unit id. loadAdSequentialWithHighAdId wraps loadAd and decides whether to launch
 * a retry. loadAd does the loading through AdInstanceOperations: a blocking fallback load, then a
 * background high load in the shared scope. The only shared state is highAdRetryJob; a new load
 * request and any ad starting to show both cancel it, and a new request waits for the cancelled
 * job to finish.
 */
package com.garsavan.ads.internal.adapter.applovin

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.ApplovinAdUnit
import com.garsavan.internal.util.GarsavanLogger
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Takes the scope that runs the ad-showing collector, the background high loads and the retry
 * jobs, so all of them live until that scope is cancelled rather than until a single load call
 * returns.
 */
internal class SequentialLoadingStrategyImpl(
    private val scope: CoroutineScope
) : SequentialLoadingStrategy {

    companion object {
        private const val TAG = "SequentialLoadingStrategy"
        private val RETRY_DELAY = 10.seconds
        /**
         * With 4 attempts, each preceded by the 10-second RETRY_DELAY, a retry job waits up to 40
         * seconds in total before giving up, not counting the load times themselves.
         */
        private const val MAX_RETRY_COUNT = 4
        // Timeout configuration
        private val HIGH_AD_TIMEOUT = 30.seconds
        /**
         * Applies only to the last ad unit in the list; a one-unit list gets this value too, since
         * its only index is also the last.
         */
        private val FALLBACK_AD_TIMEOUT = 120.seconds
    }

    /**
     * Written when a retry is launched and read both by new load requests and by the ad-showing
     * collector, which may run on other threads. It stays non-null after the job ends, so the
     * cancel logic checks isActive rather than null.
     */
    @Volatile
    internal var highAdRetryJob: Job? = null

    init {
        // Only true emissions pass the filter, so the background high-ad retry stops each time an
        // ad starts showing; collection runs in scope and ends only when scope is cancelled.
        FullscreenAdapter.isAdShowingFlow
            .filter { it }
            .onEach {
                GarsavanLogger.info(TAG, "Ad is being shown, cancelling high ad retry job if active")
                cancelHighAdRetryJob()
            }
            .launchIn(scope)
    }

    /**
     * Load ad sequentially with client-side timeout configuration.
     * Last ad unit: 120 seconds timeout (fallback)
     * All other ad units: 30 seconds timeout (high priority)
     */
    override suspend fun loadAdSequential(
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        adUnits: List<ApplovinAdUnit>,
        requestId: String,
        trackAdSequentialCall: (
            ad: GarsavanAdInternal,
            placementFormat: GarsavanAdFormatType,
            isHoldout: Boolean,
            errorMessage: String?
        ) -> Unit,
        adInstanceOperations: AdInstanceOperations
    ): Result<GarsavanAdInternal> {
        // Cancel any ongoing high ad retry job before starting a new load
        cancelHighAdRetryJob()?.join()

        // Assign timeout configuration to ad units
        val adUnitsWithTimeout = adUnits.mapIndexed { index, adUnit ->
            val timeoutSecs = if (index == adUnits.lastIndex) {
                // Example: three units get timeouts of 30, 30 and 120 seconds, because index 2
                // equals lastIndex.
                FALLBACK_AD_TIMEOUT.inWholeSeconds
            } else {
                HIGH_AD_TIMEOUT.inWholeSeconds
            }
            // Every later step, including a later retry, works with these timeout-stamped copies.
            adUnit.copy(timeoutSecs = timeoutSecs)
        }

        // A high unit exists only with at least two units; a single unit is both first and last
        // and is treated purely as the fallback, so no retry is ever started for it.
        val highAdUnitId = if (adUnitsWithTimeout.size >= 2) {
            adUnitsWithTimeout.first().adUnitId
        } else null

        GarsavanLogger.info(TAG, "Starting sequential load for $adFormatType from placement $placementFormat with ${adUnitsWithTimeout.size} ad units")
        adUnitsWithTimeout.forEachIndexed { index, adUnit ->
            GarsavanLogger.info(TAG, "  Ad unit[$index]: ${adUnit.adUnitId} (timeout: ${adUnit.timeoutSecs}s)")
        }

        // The old retry job, if any, has been cancelled and joined by now, so its loadAd is not
        // still running when this request starts loading.
        return loadAdSequentialWithHighAdId(
            adFormatType = adFormatType,
            placementFormat = placementFormat,
            adUnits = adUnitsWithTimeout,
            highAdUnitId = highAdUnitId,
            requestId = requestId,
            trackAdSequentialCall = trackAdSequentialCall,
            adInstanceOperations = adInstanceOperations
        )
    }

    /**
     * Returns loadAd's Result unchanged; the onSuccess and onFailure blocks only log and, for a
     * successful ad that is not the high ad, schedule the background retry.
     */
    private suspend fun loadAdSequentialWithHighAdId(
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        adUnits: List<ApplovinAdUnit>,
        highAdUnitId: String?,
        requestId: String,
        trackAdSequentialCall: (
            ad: GarsavanAdInternal,
            placementFormat: GarsavanAdFormatType,
            isHoldout: Boolean,
            errorMessage: String?
        ) -> Unit,
        adInstanceOperations: AdInstanceOperations
    ): Result<GarsavanAdInternal> {
        return loadAd(
            adFormatType = adFormatType,
            placementFormat = placementFormat,
            adUnits = adUnits,
            requestId = requestId,
            trackAdSequentialCall = trackAdSequentialCall,
            adInstanceOperations = adInstanceOperations
        ).onSuccess { ad ->
            val cpm = ad.revenue?.times(1000)
            // CPM is revenue scaled by 1000, so a revenue of 0.002 logs a CPM of 2.0, and a null
            // revenue logs null.
            GarsavanLogger.info(TAG, "Sequential load for $adFormatType from placement $placementFormat completed: ${ad.adUnitId} (CPM: $cpm)")

            if (ad.adUnitId == highAdUnitId) {
                GarsavanLogger.info(TAG, "High ad loaded: ${ad.adUnitId} - returning it immediately")
                // Exits only the lambda; the successful Result still goes back to the caller.
                return@onSuccess
            }

            GarsavanLogger.info(TAG, "Only fallback ad loaded: ${ad.adUnitId}")
            // highAdUnitId is null for single-unit lists, so no retry job is created for them.
            if (highAdUnitId != null) {
                GarsavanLogger.info(TAG, "Starting background retry for high ad unit: $highAdUnitId")
                // Launched in the class scope rather than as a child of the caller, so it outlives
                // this call; the Job is stored so the next load request or a shown ad can cancel
                // it.
                highAdRetryJob = scope.launch {
                    loadHighAdWithRetry(
                        adFormatType = adFormatType,
                        placementFormat = placementFormat,
                        adUnits = adUnits,
                        requestId = requestId,
                        trackAdSequentialCall = trackAdSequentialCall,
                        adInstanceOperations = adInstanceOperations
                    )
                }
            }
        }.onFailure { error ->
            GarsavanLogger.warn(
                TAG,
                "Sequential load for $adFormatType from placement $placementFormat failed completely: ${error.message}"
            )
        }
    }

    /**
     * cancel only requests cancellation, so the job is returned for the caller to join. Null comes
     * back when no job was started or the last one already finished, leaving nothing to wait for.
     */
    private fun cancelHighAdRetryJob(): Job? {
        val job = highAdRetryJob
        return if (job != null && job.isActive) {
            GarsavanLogger.info(TAG, "Cancelling existing high ad retry job for new load request")
            job.cancel()
            job
        } else null
    }

    /**
     * Only the first and last entries of the list from createOrGetAdInstance are used: the last as
     * the blocking fallback and, when there are two or more, the first as the background high ad.
     * A null list yields the adapter's no-ad-available failure.
     */
    private suspend fun loadAd(
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        adUnits: List<ApplovinAdUnit>,
        requestId: String,
        trackAdSequentialCall: (
            ad: GarsavanAdInternal,
            placementFormat: GarsavanAdFormatType,
            isHoldout: Boolean,
            errorMessage: String?
        ) -> Unit,
        adInstanceOperations: AdInstanceOperations
    ): Result<GarsavanAdInternal> {
        // Create all ad instances (not loaded yet)
        val adInstances = adInstanceOperations.createOrGetAdInstance(
            adUnits = adUnits,
            adFormatType = adFormatType,
            placementFormat = placementFormat,
            loadingStrategy = "sequential"
        ) ?: return Result.failure(FullscreenAdapter.noAdAvailableException)

        val fallbackInstance = adInstances.last()
        // Index 0 always exists once size is at least two; with a single instance, that instance
        // serves only as the fallback.
        val highInstance = if (adInstances.size >= 2) adInstances.getOrNull(0) else null

        // Load fallback ad in blocking mode
        val loadedFallback = loadAdIfNeeded(
            instance = fallbackInstance,
            adFormatType = adFormatType,
            placementFormat = placementFormat,
            requestId = requestId,
            trackAdSequentialCall = trackAdSequentialCall,
            adInstanceOperations = adInstanceOperations
        )

        // Start loading high ad in background
        val highLoadJob = if (highInstance != null && !highInstance.isReady) {
            // This launch happens only after the blocking fallback call has returned, and it runs
            // in scope, so cancelling a retry job does not cancel a high load started here.
            startBackgroundLoad(
                instance = highInstance,
                adFormatType = adFormatType,
                placementFormat = placementFormat,
                requestId = requestId,
                trackAdSequentialCall = trackAdSequentialCall,
                adInstanceOperations = adInstanceOperations
            )
        } else null

        // When the fallback succeeded, the high load is not awaited; its result is used only if it
        // is already ready at the check below, or by a later retry.
        if (loadedFallback == null && highLoadJob != null) {
            GarsavanLogger.info(TAG, "Fallback ad load failed, awaiting for high ad unit to finish")
            highLoadJob.join()
        }

        // Return high ad if loaded, otherwise fallback
        val finalReadyHighAd = highInstance?.takeIf { it.isReady }

        // A ready high ad wins over a loaded fallback. Example: the fallback fails and the joined
        // high load is ready, so the high ad is returned; if both fail, the failure carries the
        // fallback's load error message.
        return when {
            finalReadyHighAd != null -> {
                GarsavanLogger.info(TAG, "Returning high ad: ${finalReadyHighAd.adUnitId}")
                Result.success(finalReadyHighAd)
            }

            loadedFallback != null -> {
                GarsavanLogger.info(TAG, "Returning fallback ad: ${loadedFallback.adUnitId}")
                Result.success(loadedFallback)
            }

            else -> {
                GarsavanLogger.warn(TAG, "No ads loaded. Tried to load ${adInstances.size} but all failed")
                Result.failure(Exception(fallbackInstance.loadErrorMsg))
            }
        }
    }

    /**
     * Returns an already-ready instance without a new request; otherwise it returns the result of
     * startLoadingAd, and loadAd treats null as a failed fallback.
     */
    private suspend fun loadAdIfNeeded(
        instance: ApplovinAd,
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        requestId: String,
        trackAdSequentialCall: (
            ad: GarsavanAdInternal,
            placementFormat: GarsavanAdFormatType,
            isHoldout: Boolean,
            errorMessage: String?
        ) -> Unit,
        adInstanceOperations: AdInstanceOperations
    ): ApplovinAd? {
        return when {
            instance.isReady -> {
                GarsavanLogger.info(TAG, "Ad already ready: ${instance.adUnitId}")
                instance
            }

            else -> {
                GarsavanLogger.info(TAG, "Starting blocking load for ad: ${instance.adUnitId}")
                adInstanceOperations.startLoadingAd(
                    adFormatType, placementFormat, instance, isHoldout = false, requestId, trackAdSequentialCall
                )
            }
        }
    }

    /**
     * Returns the launched Job at once; the load result itself is not passed back and shows up
     * only through the instance's isReady.
     */
    private fun startBackgroundLoad(
        instance: ApplovinAd,
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        requestId: String,
        trackAdSequentialCall: (
            ad: GarsavanAdInternal,
            placementFormat: GarsavanAdFormatType,
            isHoldout: Boolean,
            errorMessage: String?
        ) -> Unit,
        adInstanceOperations: AdInstanceOperations
    ): Job {
        return scope.launch {
            GarsavanLogger.info(TAG, "Starting background load for high ad: ${instance.adUnitId}")
            adInstanceOperations.startLoadingAd(
                adFormatType = adFormatType,
                placementFormatType = placementFormat,
                ad = instance,
                isHoldout = false,
                requestId = requestId,
                trackAdSequentialCall = trackAdSequentialCall
            )
        }
    }

    /**
     * Each attempt reruns the whole of loadAd, so a still-ready fallback is reused and the first
     * instance gets another background load if it is not ready. An attempt counts only when loadAd
     * returns the high unit.
     */
    private suspend fun loadHighAdWithRetry(
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        adUnits: List<ApplovinAdUnit>,
        requestId: String,
        trackAdSequentialCall: (
            ad: GarsavanAdInternal,
            placementFormat: GarsavanAdFormatType,
            isHoldout: Boolean,
            errorMessage: String?
        ) -> Unit,
        adInstanceOperations: AdInstanceOperations
    ) {
        // adUnits has at least two entries here, because this job is launched only when
        // highAdUnitId is non-null.
        val adUnitId = adUnits.first().adUnitId

        repeat(MAX_RETRY_COUNT) { retry ->
            GarsavanLogger.info(TAG, "High ad retry attempt ${retry + 1}/$MAX_RETRY_COUNT - waiting ${RETRY_DELAY.inWholeSeconds}s...")
            // delay is cancellable, so cancelling highAdRetryJob during the wait ends the loop
            // without another load.
            delay(RETRY_DELAY)

            val ad = loadAd(
                adFormatType = adFormatType,
                placementFormat = placementFormat,
                adUnits = adUnits,
                requestId = requestId,
                trackAdSequentialCall = trackAdSequentialCall,
                adInstanceOperations = adInstanceOperations
            ).getOrNull()
            // A failed loadAd gives null and a fallback gives a different id; both move on to the
            // next attempt, and after the fourth attempt the job simply ends.
            if (ad?.adUnitId == adUnitId) {
                GarsavanLogger.info(TAG, "High ad unit $adUnitId loaded successfully on retry ${retry + 1}")
                return
            }
            GarsavanLogger.info(TAG, "High ad unit $adUnitId failed on retry ${retry + 1}")
        }
    }
}
