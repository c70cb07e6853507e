/*
 * Caches one fullscreen ad wrapper per ad unit id and format, loads each wrapper under its own
 * timeout, and picks the best loaded ad by revenue. A caller gets wrappers from
 * createOrGetAdInstance, runs startLoadingAd on each one, then passes the non-null results to
 * findHighestCpmAd. The two instance maps and the auto-retry and order lists outlive single calls,
 * so a wrapper built once is handed back for the same id later.
 * createAndStoreFallbackAdUnitOrderList records the configured unit order per format, apart from
 * instance creation.
 */
package com.garsavan.ads.internal.adapter.applovin

import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.ApplovinAdUnit
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import java.util.Collections
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class AdInstanceOperationsImpl(
    private val uniqueIdGenerator: UniqueIdGenerator,
    private val getIsRewardedInterstitialFallbackEnabled: () -> Boolean,
) : AdInstanceOperations {

    /**
     * Keyed by adUnitId, and entries are not removed by this class, so a wrapper lives as long as
     * this object; each single map call is synchronized.
     */
    override val interstitialInstances: MutableMap<String, ApplovinAd> =
        Collections.synchronizedMap(mutableMapOf())
    override val rewardedInstances: MutableMap<String, ApplovinAd> =
        Collections.synchronizedMap(mutableMapOf())

    /**
     * The list is replaced as a whole rather than mutated, so through the volatile field another
     * thread sees either the old list or the new one.
     */
    @Volatile
    private var autoRetryDisabledAdUnitIds = emptyList<String>()

    @Volatile
    private var _interstitialAdUnitOrderList: List<String> = emptyList()
    override val interstitialAdUnitOrderList: List<String>
        get() = _interstitialAdUnitOrderList

    @Volatile
    private var _rewardedAdUnitOrderList: List<String> = emptyList()
    override val rewardedAdUnitOrderList: List<String>
        get() = _rewardedAdUnitOrderList

    /**
     * Appends, so ids accumulate across calls and duplicates are kept; the flag is read only when
     * a wrapper is created, so units already cached keep their earlier setting.
     */
    override fun configureApplovinAutoRetryForAdUnitIds(adUnits: List<String>) {
        autoRetryDisabledAdUnitIds = autoRetryDisabledAdUnitIds + adUnits
    }

    override fun createOrGetAdInstance(
        adUnits: List<ApplovinAdUnit>,
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        loadingStrategy: String,
    ): List<ApplovinAd>? {
        // An empty input yields null rather than an empty list.
        if (adUnits.isEmpty()) {
            GarsavanLogger.warn(
                TAG,
                "No ad units provided for $loadingStrategy loading",
            )
            return null
        }

        GarsavanLogger.info(
            TAG,
            "Loading for $adFormatType from placement format $placementFormat, has started " +
                "($loadingStrategy)",
        )

        // The result keeps the order of adUnits, one wrapper per entry; a cached wrapper is
        // returned as is, so a new timeout, bid floor or auto-retry setting for a known id does
        // not reach it.
        return adUnits.map { adUnit ->
            val adUnitId = adUnit.adUnitId
            val timeoutDuration = adUnit.timeoutSecs.toDuration(DurationUnit.SECONDS)
            val requestLevelBidFloor = adUnit.requestLevelBidFloor
            val bidFloor = adUnit.bidFloor

            when (adFormatType) {
                GarsavanAdFormatType.INTER -> {
                    // The fallback flag is read once, at creation: if it returns true when an id
                    // is first seen, that wrapper keeps isRewardOnAdHidden true even if the flag
                    // later turns false.
                    interstitialInstances[adUnitId] ?: ApplovinInterstitialAd(
                        adProvider = { MaxInterstitialAd(adUnitId) },
                        adUnitId = adUnitId,
                        loadTimeout = timeoutDuration,
                        disableAutoRetry = adUnitId in autoRetryDisabledAdUnitIds,
                        isRewardOnAdHidden =
                            getIsRewardedInterstitialFallbackEnabled(),
                        requestLevelBidFloor = requestLevelBidFloor,
                        bidFloor = bidFloor,
                    ).also {
                        interstitialInstances[adUnitId] = it
                    }
                }

                GarsavanAdFormatType.REWARD -> {
                    rewardedInstances[adUnitId] ?: ApplovinRewardedAd(
                        adProvider = { MaxRewardedAd.getInstance(adUnitId) },
                        adUnitId = adUnitId,
                        loadTimeout = timeoutDuration,
                        disableAutoRetry = adUnitId in autoRetryDisabledAdUnitIds,
                        requestLevelBidFloor = requestLevelBidFloor,
                        bidFloor = bidFloor,
                    ).also {
                        rewardedInstances[adUnitId] = it
                    }
                }

                // Only INTER and REWARD are handled; banner and MREC formats throw
                // IllegalStateException through error.
                GarsavanAdFormatType.BANNER,
                GarsavanAdFormatType.MREC,
                -> error("${adFormatType.name} ads are not supported as fullscreen ads")
            }
        }
    }

    override suspend fun startLoadingAd(
        adFormatType: GarsavanAdFormatType,
        placementFormatType: GarsavanAdFormatType,
        ad: ApplovinAd,
        isHoldout: Boolean,
        requestId: String,
        trackAdSequentialCall: (
            GarsavanAdInternal, GarsavanAdFormatType, Boolean, errorMessage: String?,
        ) -> Unit,
    ): ApplovinAd? {
        return try {
            // The whole loadAd call, including any waiting inside it, is bounded by the unit's own
            // timeout; running past it cancels the block and lands in the catch below.
            withTimeout(timeout = ad.loadTimeout) {
                if (ad.loadAd(adLoadId = uniqueIdGenerator(), requestId = requestId)) {
                    // Latency is read as milliseconds, so 1500 is logged as 1.5s; cpm is revenue
                    // times 1000, so a revenue of 0.0025 is logged as 2.5.
                    val adLatency = ad.latency?.toDuration(DurationUnit.MILLISECONDS)
                    GarsavanLogger.info(
                        TAG,
                        "Load success ($adLatency) $adFormatType ad from placement format " +
                            "$placementFormatType with adUnitId: ${ad.adUnitId}, " +
                            "cpm: ${ad.revenue?.times(1000)}",
                    )
                    trackAdSequentialCall(ad, placementFormatType, isHoldout, null)
                    ad
                } else {
                    val errorMessage =
                        "Load failed $adFormatType ad from placement format $placementFormatType " +
                            "with adUnitId: ${ad.adUnitId}. Reason: ${ad.loadErrorMsg}"
                    GarsavanLogger.info(TAG, errorMessage)
                    trackAdSequentialCall(ad, placementFormatType, isHoldout, errorMessage)
                    null
                }
            }
        } catch (e: TimeoutCancellationException) {
            val errorMessage = "Load timeout (${ad.loadTimeout}) $adFormatType ad with adUnitId: ${ad.adUnitId}"
            GarsavanLogger.info(TAG, errorMessage)
            trackAdSequentialCall(ad, placementFormatType, isHoldout, errorMessage)
            null
        }
    }

    override fun findHighestCpmAd(
        adFormatType: GarsavanAdFormatType,
        loadedAds: List<ApplovinAd>,
        fallbackOrderList: List<String>,
    ): ApplovinAd? {
        // Worked example: an ad with revenue 0.0 and bidFloor 2.5 scores 2.5, and an ad with
        // revenue 1.8 scores 1.8, so the first is chosen; on a tie maxByOrNull keeps the earlier
        // ad in list order.
        if (loadedAds.isEmpty()) return null

        // A revenue of exactly zero falls back to the bid floor; a missing revenue ranks lowest.
        val selectedAd =
            loadedAds.maxByOrNull { ad ->
                (ad.revenue ?: Double.MIN_VALUE).let { cpm -> if (cpm == 0.0) ad.bidFloor else cpm }
            }

        // selectedAd can be null only for an empty list, which has already returned above.
        if (selectedAd != null) {
            GarsavanLogger.info(
                TAG,
                "Selected ad ${selectedAd.adUnitId} with revenue=${selectedAd.revenue} and bidFloor=${selectedAd.bidFloor}",
            )
        }
        return selectedAd
    }

    override fun createAndStoreFallbackAdUnitOrderList(
        adFormatType: GarsavanAdFormatType,
        adUnits: List<ApplovinAdUnit>,
    ): List<String> {
        // Each call replaces the stored list for the format, keeps the given order, and returns
        // the same ids.
        val adUnitIds = adUnits.map { it.adUnitId }
        when (adFormatType) {
            GarsavanAdFormatType.INTER -> {
                _interstitialAdUnitOrderList = adUnitIds
            }

            GarsavanAdFormatType.REWARD -> {
                _rewardedAdUnitOrderList = adUnitIds
            }

            GarsavanAdFormatType.BANNER,
            GarsavanAdFormatType.MREC,
            -> error("${adFormatType.name} ads are not supported as fullscreen ads")
        }

        return adUnitIds
    }

    companion object {
        private const val TAG = "AdInstanceOperations"
    }
}
