/*
 * Connects the public ad API to AppLovin MAX. `init` starts MAX and then sets up the interstitial
 * and rewarded loaders from the config response. The banner and MREC factories build MAX-backed
 * views wired to an event tracker. Load calls check MAX initialization, drop duplicate trial
 * loads, run the loader in `scope`, and post the outcome through a `Handler`. Show calls check
 * initialization and capping, then collect the adapter's event flow. Each call decides holdout
 * versus trial from `userGroup`: holdout passes the caller's ad unit id to the adapter, and trial
 * passes null.
 */
package com.garsavan.ads.internal

import android.app.Activity
import android.content.Context
import android.os.Handler
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.ads.MaxAdView
import com.garsavan.isHoldout
import com.garsavan.GarsavanSdk
import com.garsavan.GarsavanUserGroup
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.GarsavanAdView
import com.garsavan.ads.GarsavanAdsInternal
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.internal.adapter.LoadEvent
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.ads.internal.adapter.applovin.ApplovinAdView
import com.garsavan.ads.internal.adapter.applovin.ApplovinInitializer
import com.garsavan.ads.internal.adapter.applovin.FullscreenAdapter
import com.garsavan.ads.internal.service.AdRules
import com.garsavan.ads.internal.service.FullscreenAdLoader
import com.garsavan.ads.mediation.GarsavanApplovinFunctions
import com.garsavan.internal.initialization.InitResponse
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.AndroidHandler
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

/**
 * Holds two separate `FullscreenAdLoader`s, one for interstitial and one for rewarded, and one
 * shared `scope` that every load, show and tracking coroutine runs in.
 */
internal class GarsavanAdsImpl(
    private val context: Context,
    override val max: GarsavanApplovinFunctions,
    internal val scope: CoroutineScope,
    internal val eventRepository: EventRepository,
    internal val applovinInitializer: ApplovinInitializer,
    internal val adRules: AdRules,
    private val fullscreenAdapter: FullscreenAdapter,
    internal val interstitialAdLoader: FullscreenAdLoader,
    private val rewardedAdLoader: FullscreenAdLoader,
    private val uniqueIdGenerator: UniqueIdGenerator,
    private val configRepository: ConfigRepository,
    private val mediationInfo: GarsavanMediationInfo,
) : GarsavanAdsInternal {

    companion object {
        private const val TAG = "GarsavanAds"
        private const val SEQUENTIAL_LOADING_ENABLED = false
    }

    // per-session request id used for holdout and banner/MREC ad events
    internal val requestIdForHoldoutOrBanner: String by lazy {
        // Runs once on first access, because `lazy` is synchronized by default. Every banner and
        // MREC tracker, and every rewarded holdout load, therefore shares one id for the life of
        // this instance.
        val id = uniqueIdGenerator()
        GarsavanLogger.info(TAG, "Generating session request id for holdout/banner: $id")
        id
    }

    // Job tracking for load operations only (show operations are fire-and-forget)
    var interstitialLoadJob: Job? = null
    /**
     * These fields are replaced by each new load. Only the trial path checks `isActive`, so a
     * holdout load overwrites the field while any earlier job keeps running.
     */
    var rewardedLoadJob: Job? = null

    /**
     * Returns the launched job at once. The loaders are initialized only after `initializeSdk`
     * returns inside that job, so a load made earlier sees an uninitialized state.
     */
    override fun init(configResult: Result<InitResponse>, userId: String): Job {
        return scope.launch {
            val testModeAdUnitIds = emptyList<String>()
            val mediationKey = mediationInfo.key

            applovinInitializer.initializeSdk(mediationKey, testModeAdUnitIds, userId)

            // Read only after MAX initialization. If it is still null when the config result is a
            // success, the `!!` below throws NullPointerException inside the job and neither
            // loader is initialized.
            val countryCode = applovinInitializer.countryCode

            // A failed config result skips this block, leaving both loaders without an init call;
            // MAX itself has still been initialized above.
            configResult.onSuccess { initResponse ->
                listOf(
                    interstitialAdLoader.init(
                        response = initResponse,
                        mediationCountryCode = countryCode!!,
                        fetchAdUnitIds = { type, requestId, country -> fetchInterstitialAdUnitIds(configRepository, type, requestId, country) },
                    ),
                    rewardedAdLoader.init(
                        response = initResponse,
                        mediationCountryCode = countryCode!!,
                        fetchAdUnitIds = { type, requestId, country -> fetchRewardedAdUnitIds(configRepository, type, requestId, country) },
                    ),
                )
            }
        }
    }

    /**
     * Each call builds a fresh tracker and view. The tracker gets lambdas rather than values, so
     * init state, holdout status and country code are read when events fire, not when the view is
     * created.
     */
    @Synchronized
    override fun createBannerAdView(adUnitId: String): GarsavanAdView {
        val adFormatType = GarsavanAdFormatType.BANNER
        val adViewEventTracker = AdViewEventTracker(
            eventRepository = eventRepository,
            scope = scope,
            requestId = requestIdForHoldoutOrBanner,
            isInitSuccess = { isGarsavanInitialized() },
            isHoldout = { isHoldout(userGroup) },
            adFormat = adFormatType,
            mediatorCountryCodeProvider = { applovinInitializer.countryCode },
        )
        // The `adUnitId` inside the provider lambda is the lambda's own parameter, which shadows
        // the method argument.
        return ApplovinAdView(
            context = context,
            adUnitId = adUnitId,
            adFormat = adFormatType,
            isAdaptive = true,
            eventTracker = adViewEventTracker,
            uniqueIdGenerator = uniqueIdGenerator,
            applovinAdViewProvider = { adUnitId, config ->
                MaxAdView(adUnitId, MaxAdFormat.BANNER, config)
            },
        )
    }

    /**
     * Locks the same instance monitor as the banner factory. Its tracker uses the same session
     * request id, so banner and MREC events carry one id.
     */
    @Synchronized
    override fun createMrecAdView(adUnitId: String): GarsavanAdView {
        val adFormatType = GarsavanAdFormatType.MREC
        val adViewEventTracker = AdViewEventTracker(
            eventRepository = eventRepository,
            scope = scope,
            requestId = requestIdForHoldoutOrBanner,
            isInitSuccess = { isGarsavanInitialized() },
            isHoldout = { isHoldout(userGroup) },
            adFormat = adFormatType,
            mediatorCountryCodeProvider = { applovinInitializer.countryCode },
        )
        // Same as the banner path except for the MAX format and isAdaptive = false.
        return ApplovinAdView(
            context = context,
            adUnitId = adUnitId,
            adFormat = adFormatType,
            isAdaptive = false,
            eventTracker = adViewEventTracker,
            uniqueIdGenerator = uniqueIdGenerator,
            applovinAdViewProvider = { adUnitId, config ->
                MaxAdView(adUnitId, MaxAdFormat.MREC, config)
            },
        )
    }

    @Synchronized
    override fun loadInterstitial(adUnitId: String, callback: GarsavanAdsLoadCallback) {
        val adFormatType = GarsavanAdFormatType.INTER
        val isHoldoutUser = isHoldout(userGroup)

        GarsavanLogger.info(
            TAG,
            "loadInterstitial called for adUnitId=$adUnitId, userGroup=${if (isHoldoutUser) "HOLDOUT" else "TRIAL"}",
        )
        // On failure the tracker records the reason and the callback fires directly on the calling
        // thread, not through a `Handler`. The error carries `adUnitId` only for holdout users.
        checkAndHandleApplovinInitializationError(
            adFormatType,
            isHoldoutUser,
            { format, message, initialized, holdout -> trackInterstitialLoadFailed(eventRepository, format, message, initialized, holdout) },
        )?.let {
            GarsavanLogger.error(TAG, "loadInterstitial failed due to initialization error: $it")
            callback.onAdLoadFailed(
                GarsavanAdError(
                    message = it,
                    adUnitId = if (isHoldoutUser) adUnitId else null,
                ),
            )
            return
        }

        // Example: a trial user calls twice before the first load ends; the second call returns
        // silently and its callback never fires. Holdout calls are never dropped here.
        if (!isHoldoutUser && interstitialLoadJob?.isActive == true) {
            GarsavanLogger.warn(TAG, "$adFormatType ad loading already in progress, ignoring request")
            return
        }
        // Created before the launch, in the caller's context, so later results are posted through
        // it rather than delivered on a coroutine thread.
        val callbackHandler = AndroidHandler.createHandler()

        interstitialLoadJob = scope.launch {
            runInterstitialLoad(adFormatType, isHoldoutUser, adUnitId, callbackHandler, callback)
        }
    }

    override fun showInterstitial(
        activity: Activity,
        adUnitId: String?,
        placementId: String?,
        customData: String?,
        callback: GarsavanAdsShowCallback,
    ) {
        // A new `Handler` is made for each show call, and every event of that show is posted
        // through it.
        val callbackHandler = AndroidHandler.createHandler()
        showAd(activity, GarsavanAdFormatType.INTER, callbackHandler, adUnitId, placementId, customData, callback)
    }

    /**
     * Checks three things in order: MAX initialization with no trackers, the capping rules, then
     * the adapter. The adapter gets a null ad unit id for trial users and the caller's id for
     * holdout.
     */
    override fun isInterstitialReady(adUnitId: String): Boolean {
        val adFormatType = GarsavanAdFormatType.INTER
        val isHoldoutUser = isHoldout(userGroup)

        if (checkAndHandleApplovinInitializationError(adFormatType, isHoldoutUser) != null) {
            return false
        }
        if (!adRules.canShowAd(adFormatType, isHoldoutUser)) {
            GarsavanLogger.info(TAG, "$adFormatType ad cannot be shown due to rate limiting")
            return false
        }

        return fullscreenAdapter.isAdReady(adFormatType, adUnitId = if (!isHoldoutUser) null else adUnitId)
    }

    override fun setInterstitialExtraParameter(
        adUnitId: String,
        key: String,
        value: String?,
    ) {
        // Forwarded as given, whatever the user group, so the ad unit id is kept even for trial
        // users.
        fullscreenAdapter.setAdExtraParameter(GarsavanAdFormatType.INTER, adUnitId, key, value)
    }

    override fun setInterstitialLocalExtraParameter(
        adUnitId: String,
        key: String,
        value: Any?,
    ) {
        // Same pass-through as above, but for local extra parameters, whose value may be any
        // object.
        fullscreenAdapter.setAdLocalExtraParameter(GarsavanAdFormatType.INTER, adUnitId, key, value)
    }

    @Synchronized
    override fun loadRewarded(adUnitId: String, callback: GarsavanAdsLoadCallback) {
        val adFormatType = GarsavanAdFormatType.REWARD
        val isHoldoutUser = isHoldout(userGroup)

        GarsavanLogger.info(
            TAG,
            "loadRewarded called for adUnitId=$adUnitId, userGroup=${if (isHoldoutUser) "HOLDOUT" else "TRIAL"}",
        )
        // Same gate as `loadInterstitial`, except that failures are tracked with the rewarded
        // tracker.
        checkAndHandleApplovinInitializationError(
            adFormatType,
            isHoldoutUser,
            { format, message, initialized, holdout -> trackRewardedLoadFailed(eventRepository, format, message, initialized, holdout) },
        )?.let {
            GarsavanLogger.error(TAG, "loadRewarded failed due to initialization error: $it")
            callback.onAdLoadFailed(
                GarsavanAdError(
                    message = it,
                    adUnitId = if (isHoldoutUser) adUnitId else null,
                ),
            )
            return
        }
        if (!isHoldoutUser && rewardedLoadJob?.isActive == true) {
            GarsavanLogger.warn(TAG, "$adFormatType ad loading already in progress, ignoring request")
            return
        }
        val callbackHandler = AndroidHandler.createHandler()

        rewardedLoadJob = scope.launch {
            // Read inside the coroutine, so the flag's value when the job runs picks the strategy,
            // not its value when `loadRewarded` was called.
            val isInterstitialFallbackEnabled = configRepository.isRewardedInterstitialFallbackEnabled
            val holdoutDetail = if (isHoldoutUser) "holdout with adUnitId=$adUnitId" else "trial user"
            val fallbackSuffix = if (!isHoldoutUser && isInterstitialFallbackEnabled) " with interstitial fallback enabled" else ""
            GarsavanLogger.debug(TAG, "Starting $adFormatType load for $holdoutDetail$fallbackSuffix")

            // Three paths: holdout loads the caller's unit with the session request id; trial with
            // fallback races rewarded against interstitial; plain trial loads rewarded alone.
            val loadEvent = when (isHoldoutUser) {
                true -> rewardedAdLoader.loadHoldout(adUnitId = adUnitId, requestId = requestIdForHoldoutOrBanner)
                false -> if (isInterstitialFallbackEnabled) {
                    loadRewardedWithInterstitialFallback(adFormatType, adUnitId)
                } else {
                    rewardedAdLoader.loadGarsavan(adFormatType, adUnitId)
                }
            }

            when (loadEvent) {
                is LoadEvent.Success -> GarsavanLogger.info(
                    TAG,
                    "$adFormatType load succeeded: ${loadEvent.garsavanAd}",
                )
                is LoadEvent.NoFill -> GarsavanLogger.warn(
                    TAG,
                    "$adFormatType load failed: ${loadEvent.garsavanAdError.message}",
                )
            }

            // Delivery is always posted, even on success, so the callback never runs inside this
            // coroutine.
            handleLoadEvent(loadEvent, callbackHandler, callback)
        }
    }

    /**
     * Load rewarded ad with interstitial fallback capability
     * Parallel loads both REWARDED and INTERSTITIAL ads simultaneously
     * Returns whichever ad loads successfully first - could be rewarded or interstitial
     * If interstitial loads first, it will be returned
     * If rewarded loads first, it will be returned
     * If both fail, return the rewarded ad load failure result
     */
    private suspend fun loadRewardedWithInterstitialFallback(
        adFormatType: GarsavanAdFormatType,
        fallbackAdUnitId: String
    ): LoadEvent {
        // Both loads are started with `scope.async`, not as children of the calling coroutine.
        // Cancelling `rewardedLoadJob` therefore does not cancel them, and the slower load keeps
        // running after a winner is picked.
        GarsavanLogger.info(TAG, "Loading both rewarded and interstitial in parallel for fallback strategy")

        // 1. Start both rewarded and interstitial ad loads in parallel
        val rewardedDeferred = scope.async {
            GarsavanLogger.debug(TAG, "Starting rewarded ad load for fallback")
            rewardedAdLoader.loadGarsavan(adFormatType, fallbackAdUnitId)
        }

        val interstitialDeferred = scope.async {
            GarsavanLogger.debug(TAG, "Starting interstitial ad load for fallback")
            interstitialAdLoader.loadGarsavan(adFormatType, fallbackAdUnitId)
        }

        // Wraps a deferred as a one-element flow that suspends in `await`, so `merge` emits the
        // two results in the order they complete.
        fun Deferred<LoadEvent>.flowEmitter(): Flow<LoadEvent> {
            return flow {
                emit(await())
            }
        }

        // `firstOrNull` stops at the first Success in completion order. Example: rewarded NoFill
        // after 2s and interstitial Success after 3s returns the interstitial. If both are NoFill
        // it returns null, and the already completed rewarded result is awaited instead.
        fun fallbackResultPredicate(): suspend (LoadEvent) -> Boolean =
            { it is LoadEvent.Success }

        // 2. Use flows to handle both parallel loads, waiting for the first successful load
        // If both fail, return the rewarded ad load failure result
        val fallbackResult = merge(rewardedDeferred.flowEmitter(), interstitialDeferred.flowEmitter())
            .firstOrNull(fallbackResultPredicate()) ?: rewardedDeferred.await()

        when (fallbackResult) {
            is LoadEvent.Success -> GarsavanLogger.info(
                TAG,
                "Fallback strategy succeeded with ${fallbackResult.garsavanAd.adFormat}",
            )
            is LoadEvent.NoFill -> GarsavanLogger.warn(
                TAG,
                "Fallback strategy failed, both formats failed to load",
            )
        }

        // The format of the returned ad tells the caller which loader won, as the success log
        // above shows.
        return fallbackResult
    }

    override fun showRewarded(
        activity: Activity,
        adUnitId: String?,
        placementId: String?,
        customData: String?,
        callback: GarsavanAdsShowCallback,
    ) {
        val callbackHandler = AndroidHandler.createHandler()
        // Same path as `showInterstitial`, with the rewarded format.
        showAd(activity, GarsavanAdFormatType.REWARD, callbackHandler, adUnitId, placementId, customData, callback)
    }

    /**
     * Same three-step check as `isInterstitialReady`, using the rewarded format.
     */
    override fun isRewardedReady(adUnitId: String): Boolean {
        val adFormatType = GarsavanAdFormatType.REWARD
        val isHoldoutUser = isHoldout(userGroup)
        if (checkAndHandleApplovinInitializationError(adFormatType, isHoldoutUser) != null) {
            return false
        }
        if (!adRules.canShowAd(adFormatType, isHoldoutUser)) {
            GarsavanLogger.info(TAG, "$adFormatType ad cannot be shown due to rate limiting")
            return false
        }

        return fullscreenAdapter.isAdReady(adFormatType, adUnitId = if (!isHoldoutUser) null else adUnitId)
    }

    override fun setRewardedAdExtraParameter(
        adUnitId: String,
        key: String,
        value: String?,
    ) {
        // Same pass-through as the interstitial setter, keyed by the rewarded format.
        fullscreenAdapter.setAdExtraParameter(GarsavanAdFormatType.REWARD, adUnitId, key, value)
    }

    override fun setRewardedAdLocalExtraParameter(
        adUnitId: String,
        key: String,
        value: Any?,
    ) {
        // Same pass-through as above, for a local extra parameter value of any type.
        fullscreenAdapter.setAdLocalExtraParameter(GarsavanAdFormatType.REWARD, adUnitId, key, value)
    }

    // Internal method to handle load flow events
    internal fun handleLoadEvent(
        loadEvent: LoadEvent,
        handler: Handler,
        callback: GarsavanAdsLoadCallback,
    ) {
        // Chooses the callback from the event type and posts it to the given handler, so the
        // callback runs on that handler's thread, later than this call.
        when (loadEvent) {
            is LoadEvent.Success -> {
                handler.post {
                    callback.onAdLoadSuccess(loadEvent.garsavanAd)
                }
            }
            is LoadEvent.NoFill -> {
                handler.post {
                    callback.onAdLoadFailed(loadEvent.garsavanAdError)
                }
            }
        }
    }

    // Shows a fullscreen ad, failing early when AppLovin is not initialized or ad capping applies
    private fun showAd(
        activity: Activity,
        adFormatType: GarsavanAdFormatType,
        handler: Handler,
        adUnitId: String?,
        placementId: String?,
        customData: String?,

        callback: GarsavanAdsShowCallback,
    ) {
        // Read once, so one value covers the init check, the capping check and the error's ad unit
        // id for this show.
        val isHoldoutUser = isHoldout(userGroup)

        // On failure the show callback gets an empty ad and the message, synchronously on the
        // calling thread, and the show-failed tracker records the reason.
        checkAndHandleApplovinInitializationError(
            adFormatType,
            isHoldoutUser,
            trackAdShowFailed = { format, message, initialized, holdout -> trackAdShowFailed(eventRepository, format, message, initialized, holdout) },
        )?.let {
            callback.onAdShowFailed(
                GarsavanAdInternal.createEmptyGarsavanAd(),
                GarsavanAdError(
                    message = it,
                    adUnitId = if (isHoldoutUser) adUnitId else null,
                ),
            )
            return
        }

        // The capping rule is checked now, inside `showAd`, not when the coroutine runs. A capped
        // show yields a one-event flow whose `Failed` message is "AdCapping is enabled".
        fun canShowAd(adFormatType: GarsavanAdFormatType): Flow<ShowEvent> {
            return if (adRules.canShowAd(adFormatType, isHoldoutUser)) {
                fullscreenAdapter.showAd(adFormatType, activity, adUnitId = if (isHoldoutUser) adUnitId else null, placementId, customData)
            } else {
                flowOf(ShowEvent.Failed(GarsavanAdInternal.createEmptyGarsavanAd(), "AdCapping is enabled"))
            }
        }

        val showFlow = canShowAd(adFormatType)
        // `showAd` returns as soon as this is launched. Events reach `ShowEventHandler` together
        // with the handler and the holdout flag, which it uses to deliver them.
        scope.launch {
            showFlow.collect(ShowEventHandler(handler, this@GarsavanAdsImpl, adFormatType, callback, isHoldoutUser))
        }
    }

    // Internal method to handle show flow events
    private suspend fun handleShowEvents(
        showFlow: Flow<ShowEvent>,
        handler: Handler,
        callback: GarsavanAdsShowCallback,
        adFormatType: GarsavanAdFormatType,
        isHoldout: Boolean,
    ) {
        // Each event is posted separately, so callbacks run in emission order on the handler's
        // thread. A `Failed` event gets the ad's unit id only for holdout users.
        showFlow.collect { showEvent ->
            handler.post {
                when (showEvent) {
                    is ShowEvent.Success -> callback.onAdShowSuccess(showEvent.garsavanAd)
                    is ShowEvent.Clicked -> callback.onAdClicked(showEvent.garsavanAd)
                    is ShowEvent.Hidden -> callback.onAdHidden(showEvent.garsavanAd)
                    is ShowEvent.Reward -> callback.onAdRewarded(showEvent.garsavanAd)
                    is ShowEvent.Revenue -> callback.onAdRevenuePaid(showEvent.garsavanAd)
                    is ShowEvent.Failed -> callback.onAdShowFailed(
                        showEvent.garsavanAd,
                        GarsavanAdError(
                            message = showEvent.error,
                            adUnitId = if (isHoldout) showEvent.garsavanAd.adUnitId else null,
                        ),
                    )
                }
            }
        }
    }

    /**
     * Returns the failure message, or null when AppLovin is initialized. Each tracker runs in its
     * own fire-and-forget job, and the return does not wait for them. A null tracker is skipped.
     */
    private fun checkAndHandleApplovinInitializationError(
        adFormatType: GarsavanAdFormatType,
        isHoldout: Boolean,
        trackSequentialCall: (suspend (format: String, failureReason: String, isInitialized: Boolean?, isHoldout: Boolean) -> Unit)? = null,
        trackAdShowFailed: (suspend (format: String, reason: String, isInitialized: Boolean?, isHoldout: Boolean) -> Unit)? = null,
    ): String? {
        // A single snapshot read. If initialization finishes right after this line, the current
        // call still fails.
        val isApplovinInitialized = applovinInitializer.initializationState.value
        if (!isApplovinInitialized) {
            val failureReason = "Applovin SDK is not initialized"
            // The two launches are independent jobs; the ready checks, which pass no trackers,
            // still launch both.
            scope.launch {
                invokeTrackSequentialCall(trackSequentialCall, adFormatType, failureReason, isHoldout)
            }
            scope.launch {
                invokeTrackAdShowFailed(trackAdShowFailed, adFormatType, failureReason, isHoldout)
            }
            // This string becomes the message of the `GarsavanAdError` that callers pass to their
            // callbacks.
            return failureReason
        }
        return null
    }
}

/**
 * Returns null, not false, while `GarsavanSdk.smartFloors` is null. Banner and MREC trackers call
 * this each time they need the value.
 */
internal fun isGarsavanInitialized(): Boolean? {
    return GarsavanSdk.smartFloors?.isSuccess
}

/**
 * Null whenever `GarsavanSdk.smartFloors` is null, and that null is passed straight into
 * `isHoldout`.
 */
internal fun getUserGroup(): GarsavanUserGroup? {
    return GarsavanSdk.smartFloors?.userGroup
}

internal val userGroup: GarsavanUserGroup?
    @JvmName("userGroup") get() = getUserGroup()
