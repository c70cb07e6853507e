/*
 * Entry point that validates the init config, sets up the dependency container and then either
 * finishes at once in analytics-only mode or launches a coroutine that fetches config, derives a
 * smart-floors result, starts ads and reports back through the callback. The initJob and
 * smartFloors fields let repeat calls return early, and the ads and analytics getters read the
 * container, so initialize must run before either getter is used.
 */
package com.garsavan

import android.content.Context
import com.garsavan.ads.GarsavanAds
import com.garsavan.ads.GarsavanAdsInternal
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.initialization.InitResponse
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.util.AndroidHandler
import com.garsavan.internal.util.GarsavanLogger
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * GarsavanSdk - Main entry point for the Garsavan SDK.
 */
object GarsavanSdk {
    private const val TAG = "GarsavanSdk"
    /**
     * Holds the running init coroutine; while it is active, a further initialize call with
     * mediationInfo returns without invoking its own callback.
     */
    private var initJob: Job? = null

    // Initialization timeout (30 seconds)
    internal val INIT_TIMEOUT: Duration = 30.toDuration(DurationUnit.SECONDS)

    /**
     * Ads - Access Garsavan ads-related functionality.
     *
     * @throws IllegalStateException if accessed before initialization via [initialize]
     */
    @JvmStatic
    val ads: GarsavanAds
        get() {
            try {
                // The container throws UninitializedPropertyAccessException until initialize has
                // run; it is rethrown as IllegalStateException with the original as cause.
                return adsInternal
            } catch (e: UninitializedPropertyAccessException) {
                throw IllegalStateException(
                    "`GarsavanSdk.Ads` cannot be accessed before initialization. " +
                        "Please call `GarsavanSdk.initialize()` first with a valid `GarsavanMediationInfo`.",
                    e,
                )
            }
        }

    /**
     * Analytics - Access to analytics APIs.
     *
     * @throws IllegalStateException if accessed before initialization via [initialize]
     */
    @JvmStatic
    val analytics: GarsavanAnalytics
        get() = try {
            analyticsInternal
        } catch (e: UninitializedPropertyAccessException) {
            // `initialize()` may not have been called yet.
            // Provide a clearer error than "lateinit property ... has not been initialized".
            throw IllegalStateException(
                "`GarsavanSdk.Analytics` cannot be accessed before initialization. " +
                    "Please call `GarsavanSdk.initialize()` first.",
                e,
            )
        }

    // Provided by the DependencyContainer once initialize() has run
    private val adsInternal: GarsavanAdsInternal
        get() = DependencyContainer.garsavanAds

    // Provided by the DependencyContainer once initialize() has run
    private val analyticsInternal: GarsavanAnalytics
        get() = DependencyContainer.analytics

    @Volatile
    internal var smartFloors: GarsavanSmartFloors? = null

    @JvmStatic
    @Synchronized
    fun initialize(
        context: Context,
        initConfig: GarsavanInitConfig,
        mediationInfo: GarsavanMediationInfo?,
        callback: GarsavanInitCallback?,
    ) {
        // Validate required parameters
        checkInitParameters(initConfig.apiKey, initConfig.appId)

        // Initialize the dependency container first
        DependencyContainer.init(context, initConfig, mediationInfo)

        // Analytics-only mode: caller didn't provide mediationInfo, so we only initialize telemetry.
        if (mediationInfo == null) {
            GarsavanLogger.info(TAG, "SDK initialized in analytics-only mode (no mediationInfo provided)")
            // Invoked synchronously on the caller's thread with null smartFloors; nothing is
            // stored, so a later call with mediationInfo still performs full initialization.
            callback?.onInit(GarsavanInitResponse(smartFloors = null, internalUserId = initConfig.internalUserId))
            return
        }

        // If already initializing, return
        if (initJob?.isActive == true) {
            GarsavanLogger.info(TAG, "SDK initialization already in progress")
            return
        }

        // If already initialized, return cached result
        smartFloors?.let {
            GarsavanLogger.info(TAG, "SDK already initialized")
            callback?.onInit(GarsavanInitResponse(it, internalUserId = initConfig.internalUserId))
            return
        }

        // Created before launching so the callback is posted through this handler rather than
        // invoked from the coroutine's thread.
        val handler = AndroidHandler.createHandler()
        initJob =
            DependencyContainer.sdkScope.launch {
                // withTimeoutOrNull yields null only when INIT_TIMEOUT elapses, cancelling
                // initializeGarsavan; the elvis branch then turns that into a failed Result so
                // both outcomes flow through the same code below.
                val initResult =
                    withTimeoutOrNull(INIT_TIMEOUT) {
                        initializeGarsavan(initConfig, DependencyContainer.configRepository)
                    } ?: run {
                        // Handle timeout case
                        GarsavanLogger.warn(TAG, "SDK initialization timed out after $INIT_TIMEOUT")
                        // Log timeout event
                        DependencyContainer.eventRepository.logSdkInitializeFailedEvent("Initialization timeout")
                        // On timeout the block is cancelled, so initializeGarsavan's own failure
                        // logging never runs; the failure event is logged here instead, once.
                        Result.failure(Exception("Initialization timeout"))
                    }

                val garsavanInitResponse =
                    if (initResult.isSuccess) {
                        // getOrThrow cannot throw here because isSuccess was checked just above.
                        val initResponse = initResult.getOrThrow()
                        val smartFloorsResult =
                            GarsavanSmartFloors(
                                userGroup = initResponse.userGroup,
                                isSuccess = true,
                            )
                        smartFloors = smartFloorsResult
                        GarsavanInitResponse(smartFloors = smartFloorsResult, internalUserId = initConfig.internalUserId)
                    } else {
                        // On failure or timeout the user falls back to HOLDOUT with isSuccess
                        // false, and this result is cached like a successful one.
                        val smartFloorsResult =
                            GarsavanSmartFloors(
                                userGroup = GarsavanUserGroup.HOLDOUT,
                                isSuccess = false,
                            )
                        smartFloors = smartFloorsResult
                        GarsavanInitResponse(smartFloors = smartFloorsResult, internalUserId = initConfig.internalUserId)
                    }

                // Initialize GarsavanAds after receiving userGroup
                val adsInitJob =
                    adsInternal.init(
                        initResult = initResult,
                        internalUserId = initConfig.internalUserId,
                    )
                // Waits for ads initialization so the callback fires only after ads have been set
                // up with the init result.
                adsInitJob.join()

                handler.post {
                    callback?.onInit(garsavanInitResponse)
                }
            }
    }

    /**
     * Logs an attempt event, asks the repository for the init response and logs the success
     * details or a failure event; the Result is returned unchanged for the caller to map.
     */
    private suspend fun initializeGarsavan(
        config: GarsavanInitConfig,
        repository: ConfigRepository,
    ): Result<InitResponse> {
        // Log SDK initialization attempt
        val eventRepository = DependencyContainer.eventRepository
        eventRepository.logSdkInitializeAttemptEvent()

        val result = repository.initGarsavan()

        if (result.isSuccess) {
            val newUserGroup = result.getOrThrow().userGroup
            // The API key is masked as its first four characters, stars and its last four: a
            // 12-character key ABCDEFGHIJKL prints as ABCD****IJKL.
            GarsavanLogger.info(
                TAG,
                "SDK initialized successfully with:\n" +
                    "  - API Key: ${config.apiKey.take(4)}${"*".repeat((config.apiKey.length - 8).coerceAtLeast(0))}${config.apiKey.takeLast(4)}\n" +
                    "  - App ID: ${config.appId}\n" +
                    "  - Base Endpoint: ${DependencyContainer.baseEndpoint}\n" +
                    "  - User Group: $newUserGroup",
            )
        }

        result.onFailure { e ->
            val errorMessage = e.message ?: "Unknown error"
            GarsavanLogger.warn(TAG, "Failed to initialize Garsavan ads: $errorMessage", e)
            // Log SDK initialization failed event
            eventRepository.logSdkInitializeFailedEvent(errorMessage)
        }

        return result
    }

    /**
     * Runs before any container setup, so an invalid config throws without touching SDK state;
     * only empty strings are rejected, and whitespace-only values pass.
     */
    private fun checkInitParameters(
        apiKey: String,
        appId: String,
    ) {
        if (apiKey.isEmpty()) {
            GarsavanLogger.error(TAG, "Initialization failed: ApiKey is empty")
            throw IllegalArgumentException("ApiKey must be set before initializing")
        }
        if (appId.isEmpty()) {
            GarsavanLogger.error(TAG, "Initialization failed: AppId is empty")
            throw IllegalArgumentException("AppId must be set before initializing")
        }
    }
}
