/*
 * Chooses and shows interstitial and rewarded ads and reports whether one is ready, working on ad
 * instance maps reached through the delegated interfaces. A call either targets one ad unit id or,
 * without one, picks among ready ads. For that pick, a random roll may choose the lowest-revenue
 * ad when it comes from a Google network; otherwise the highest-CPM ad is found via
 * findHighestCpmAd. A config flag lets rewarded requests fall back to interstitial ads. Showing
 * returns the ad's event flow and, in the given scope, drives the shared
 * FullscreenAdapter.isAdShowingFlow from that flow's Success and Hidden events.
 */
package com.garsavan.ads.internal.adapter.applovin

import android.app.Activity
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.util.GarsavanLogger
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/**
 * Every member of the four interfaces is forwarded to the matching constructor object, so
 * interstitialInstances, rewardedInstances and the two order lists used below are not declared in
 * this class; it adds only readiness, selection and show logic.
 */
internal class FullscreenAdapterImpl(
    private val scope: CoroutineScope,
    private val configRepository: ConfigRepository,
    adInstanceOperations: AdInstanceOperations,
    sequentialLoadingStrategy: SequentialLoadingStrategy,
    parallelLoadingStrategy: ParallelLoadingStrategy,
    holdoutLoadingStrategy: HoldoutLoadingStrategy,
) : FullscreenAdapter,
    AdInstanceOperations by adInstanceOperations,
    SequentialLoadingStrategy by sequentialLoadingStrategy,
    ParallelLoadingStrategy by parallelLoadingStrategy,
    HoldoutLoadingStrategy by holdoutLoadingStrategy {
    companion object {
        private const val TAG = "FullscreenAdapter"
        /**
         * Matched as a case-insensitive substring of networkName, so "GOOGLE" or any name
         * containing "google" counts.
         */
        private const val GOOGLE_NETWORK_NAME = "Google"
    }

    /**
     * Gets the fallback chain config flag from ConfigRepository.
     */
    private fun isRewardedToInterstitialFallbackEnabled(): Boolean =
        configRepository.isRewardedInterstitialFallbackEnabled

    /**
     * Gets the list of rewarded ads with optional interstitial fallback chain.
     */
    private fun getRewardedAdsWithFallback(): List<ApplovinAd> =
        rewardedInstances.values
            .filter { it.isReady }
            .let { rewardedAds ->
                if (isRewardedToInterstitialFallbackEnabled()) {
                    // Fallback chain: interstitial ads for rewarded slots
                    rewardedAds +
                        interstitialInstances.values
                            .filter {
                                // A null revenue becomes -1.0 and fails this test, so only
                                // interstitials with a known, non-negative revenue join the
                                // rewarded candidates.
                                it.isReady && (it.revenue ?: -1.0) >= 0.0
                            }
                } else {
                    rewardedAds
                }
            }

    /**
     * Each branch yields a ready ad or null, and the result is that value compared with null; with
     * an id only that one instance is checked.
     */
    override fun isAdReady(adFormatType: GarsavanAdFormatType, adUnitId: String?): Boolean {
        return when (adFormatType) {
            GarsavanAdFormatType.INTER -> {
                if (adUnitId == null) {
                    interstitialInstances.values.firstOrNull { it.isReady }
                } else {
                    interstitialInstances[adUnitId]?.takeIf { it.isReady }
                }
            }

            GarsavanAdFormatType.REWARD -> {
                if (adUnitId == null) {
                    rewardedInstances.values.firstOrNull { it.isReady }
                        ?: if (isRewardedToInterstitialFallbackEnabled()) {
                            // Unlike getRewardedAdsWithFallback, any ready interstitial counts
                            // here, whatever its revenue.
                            interstitialInstances.values.firstOrNull { it.isReady }
                        } else {
                            null
                        }
                } else {
                    // An explicit rewarded id never falls back to interstitials, even with the
                    // flag on.
                    rewardedInstances[adUnitId]?.takeIf { it.isReady }
                }
            }

            GarsavanAdFormatType.BANNER, GarsavanAdFormatType.MREC -> {
                // error throws IllegalStateException, so the null comparison is never reached for
                // these formats.
                error("${adFormatType.name} ads are not supported as fullscreen ads")
            }
        } != null
    }

    override fun showAd(
        adFormatType: GarsavanAdFormatType,
        activity: Activity,
        adUnitId: String?,
        placementId: String?,
        customData: String?,
    ): Flow<ShowEvent> {
        // Banner and MREC requests throw IllegalStateException here, before any selection happens.
        check(adFormatType in listOf(GarsavanAdFormatType.INTER, GarsavanAdFormatType.REWARD)) {
            "${adFormatType.name} ads are not supported as fullscreen ads"
        }
        val adToShow = selectAdToShow(adFormatType, adUnitId)

        // A missing ad is reported as a one-event flow holding Failed with an empty ad, not as an
        // exception.
        if (adToShow == null) {
            val errorMessage = "Show error: No loaded $adFormatType ad."
            GarsavanLogger.warn(TAG, errorMessage)
            return flowOf(
                ShowEvent.Failed(
                    GarsavanAdInternal.createEmptyGarsavanAd(),
                    errorMessage,
                ),
            )
        }

        val showFlow = adToShow.showAd(
            activity,
            placementId,
            customData,
        )
        // The showing-state coroutine collects showFlow on its own, apart from whoever collects
        // the returned flow.
        emitShowingState(showFlow)
        return showFlow
    }

    /**
     * Listen to show event flow and update isAdShowingFlow accordingly.
     */
    private fun emitShowingState(showFlow: Flow<ShowEvent>) {
        // Runs in the injected scope, so the shared showing state keeps updating after showAd has
        // returned.
        scope.launch {
            // firstOrNull suspends until a Success arrives or the flow ends; true is emitted only
            // after this returns.
            showFlow.firstOrNull { it is ShowEvent.Success }
            FullscreenAdapter.isAdShowingFlow.emit(value = true)
            // Waiting for Hidden only after Success keeps the true emission ahead of the false
            // one.
            showFlow.firstOrNull { it is ShowEvent.Hidden }
            FullscreenAdapter.isAdShowingFlow.emit(value = false)
        }
    }

    override fun setAdExtraParameter(
        adFormatType: GarsavanAdFormatType,
        adUnitId: String,
        key: String,
        value: String?,
    ) {
        // Unlike showAd, unsupported formats here resolve to null and end in a warning instead of
        // throwing.
        val adInstance = when (adFormatType) {
            GarsavanAdFormatType.INTER -> interstitialInstances[adUnitId]
            GarsavanAdFormatType.REWARD -> rewardedInstances[adUnitId]
            GarsavanAdFormatType.BANNER, GarsavanAdFormatType.MREC -> null
        }

        if (adInstance == null) {
            GarsavanLogger.warn(
                TAG,
                "setAdExtraParameter called but no $adFormatType ad found for adUnitId: $adUnitId",
            )
            return
        }
        // The value is handed to the ad instance; a missing instance means nothing is stored.
        adInstance.setExtraParameter(key, value)
    }

    override fun setAdLocalExtraParameter(
        adFormatType: GarsavanAdFormatType,
        adUnitId: String,
        key: String,
        value: Any?,
    ) {
        val adInstance = when (adFormatType) {
            GarsavanAdFormatType.INTER -> interstitialInstances[adUnitId]
            // Same lookup as setAdExtraParameter, but the value may be any object rather than a
            // string.
            GarsavanAdFormatType.REWARD -> rewardedInstances[adUnitId]
            GarsavanAdFormatType.BANNER, GarsavanAdFormatType.MREC -> null
        }

        if (adInstance == null) {
            GarsavanLogger.warn(
                TAG,
                "setAdLocalExtraParameter called but no $adFormatType ad found for adUnitId: $adUnitId",
            )
            return
        }
        adInstance.setLocalExtraParameter(key, value)
    }

    /**
     * Gets a specific ad using specified adUnitId.
     */
    private fun getSpecificAd(adFormatType: GarsavanAdFormatType, adUnitId: String): ApplovinAd? =
        when (adFormatType) {
            // An instance that exists but is not ready is returned as null, so showAd reports it
            // as no loaded ad.
            GarsavanAdFormatType.INTER -> interstitialInstances[adUnitId]?.takeIf { it.isReady }
            GarsavanAdFormatType.REWARD -> rewardedInstances[adUnitId]?.takeIf { it.isReady }
            else -> null
        }

    /**
     * Selects the best available ad using CPM-based selection with fallback die roll.
     */
    private fun selectBestAvailableAd(adFormatType: GarsavanAdFormatType): ApplovinAd? =
        when (adFormatType) {
            GarsavanAdFormatType.INTER -> selectBestInterstitialAd()
            GarsavanAdFormatType.REWARD -> selectBestRewardedAd()
            else -> null
        }

    /**
     * Selects the best interstitial ad using CPM-based selection with fallback die roll.
     */
    private fun selectBestInterstitialAd(): ApplovinAd? {
        // An empty list is allowed: the roll then returns false and findHighestCpmAd receives the
        // empty list.
        val availableAds = interstitialInstances.values.filter { it.isReady }

        return if (shouldShowAdmobLowCpmAd(GarsavanAdFormatType.INTER, availableAds)) {
            // The fallback is the minimum-CPM ad checked in the roll.
            val fallbackAd = availableAds.minByOrNull { it.revenue ?: Double.MAX_VALUE }
            GarsavanLogger.info(
                TAG,
                "Fallback ad selected for INTER: ${fallbackAd?.adUnitId ?: "none available"}",
            )
            fallbackAd
        } else {
            // How interstitialAdUnitOrderList affects the choice is decided inside
            // findHighestCpmAd.
            val highestAd =
                findHighestCpmAd(GarsavanAdFormatType.INTER, availableAds, interstitialAdUnitOrderList)
            GarsavanLogger.info(
                TAG,
                "Highest CPM ad selected for INTER: ${highestAd?.adUnitId ?: "none available"}",
            )
            highestAd
        }
    }

    /**
     * Selects the best rewarded ad using CPM-based selection with fallback die roll.
     * Includes interstitial ads in the fallback chain if the feature flag is enabled.
     */
    private fun selectBestRewardedAd(): ApplovinAd? {
        val availableRewardedAds = rewardedInstances.values.filter { it.isReady }
        // The roll looks only at rewarded ads, so an interstitial from the fallback chain can
        // never be chosen as the low-CPM ad.
        val shouldShowFallback = shouldShowAdmobLowCpmAd(GarsavanAdFormatType.REWARD, availableRewardedAds)

        return if (shouldShowFallback) {
            // The fallback is the minimum-CPM ad checked in the roll.
            val fallbackAd = availableRewardedAds.minByOrNull { it.revenue ?: Double.MAX_VALUE }
            GarsavanLogger.info(
                TAG,
                "Fallback ad selected for REWARD: ${fallbackAd?.adUnitId ?: "none available"}",
            )
            fallbackAd
        } else {
            // With the flag on, this list can hold only interstitials when no rewarded ad is
            // ready, so a rewarded request may show an interstitial.
            val rewardedAdsWithFallback = getRewardedAdsWithFallback()
            val highestAd = findHighestCpmAd(
                GarsavanAdFormatType.REWARD,
                rewardedAdsWithFallback,
                rewardedAdUnitOrderList,
            )
            GarsavanLogger.info(
                TAG,
                "Highest CPM ad selected for REWARD: ${highestAd?.adUnitId ?: "none available"}",
            )
            highestAd
        }
    }

    /**
     * Determines which ad to show based on adUnitId specification or automatic CPM-based selection.
     */
    private fun selectAdToShow(adFormatType: GarsavanAdFormatType, adUnitId: String?): ApplovinAd? {
        // An explicit id bypasses the roll and the CPM ranking completely.
        return if (adUnitId != null) {
            getSpecificAd(adFormatType, adUnitId)
        } else {
            selectBestAvailableAd(adFormatType)
        }
    }

    /**
     * Decides whether to intentionally show a lower-priority ad from Google (e.g. AdMob).
     *
     * This fallback mechanism allows occasionally exposing the AdMob ad based on a
     * configurable probability (`showPercentage`), instead of always prioritizing the
     * highest CPM ad.
     *
     * Deciding process:
     * 1. Finds the ad with the lowest revenue (CPM).
     * 2. Checks whether the ad belongs to Google (via networkName).
     * 3. Generates a random value in range [0,1).
     * 4. If the random value is less than the configured probability, showing the ad is allowed.
     */
    private fun shouldShowAdmobLowCpmAd(
        adFormatType: GarsavanAdFormatType,
        loadedAds: Collection<ApplovinAd>,
    ): Boolean {
        // Returning false sends callers to the highest-CPM path.
        if (loadedAds.isEmpty()) {
            GarsavanLogger.error(
                TAG,
                "shouldShowAdmobLowCpmAd called with empty loadedAds. Returning false",
            )
            return false
        }

        // Treated as a probability against a value in [0,1): 0.2 passes about one roll in five,
        // and any value of 1 or more always passes.
        val showPercentage = configRepository.getLowCpmShowPercentage(adFormatType)
        // Zero or negative disables the roll before the minimum is even computed.
        if (showPercentage <= 0f) {
            return false
        }

        // Example: revenues 1.2, 0.4 and null give 0.4, since null is treated as Double.MAX_VALUE.
        val minimumCpmAd = loadedAds.minByOrNull { it.revenue ?: Double.MAX_VALUE }

        // A null networkName makes the comparison false, so the roll is skipped.
        return if (minimumCpmAd?.networkName?.contains(GOOGLE_NETWORK_NAME, true) == true) {
            val randomValue = Random.nextFloat()
            // With showPercentage 0.25, a roll of 0.1 selects the fallback and a roll of 0.6 does
            // not.
            val showFallback = randomValue < showPercentage
            GarsavanLogger.info(
                TAG,
                "Die roll for $adFormatType: percentage=$showPercentage, random=$randomValue, showFallback=$showFallback",
            )
            showFallback
        } else {
            GarsavanLogger.info(
                TAG,
                "Skipping die roll for $adFormatType: lowest CPM ad is not from Google",
            )
            false
        }
    }
}
