/*
 * Wraps a MaxInterstitialAd so an interstitial can be loaded with a suspending call and shown as a
 * stream of events. The wrapped ad is created lazily on first use and wired to a single inner
 * listener object. That listener records the latest ad info or error in volatile fields, and it
 * either completes the pending load through a state flow or emits show events onto a shared flow.
 * Each loadAd resets that state, so ids and error details describe only the most recent request,
 * and destroy cancels the scope that emits the events.
 */
package com.garsavan.ads.internal.adapter.applovin

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.util.GarsavanLogger
import java.util.Locale
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class ApplovinInterstitialAd(
    adProvider: () -> MaxInterstitialAd,
    override val adUnitId: String,
    override val loadTimeout: Duration,
    private val disableAutoRetry: Boolean,
    private val isRewardOnAdHidden: Boolean,
    private val requestLevelBidFloor: Pair<String, Double>?,
    override val bidFloor: Double,
) : ApplovinAd {


    /**
     * A single object serves as both the load/show listener and the revenue listener, and the two
     * public fields expose it under each interface.
     */
    private val callbacks = ApplovinCallbacks()
    val loadShowCallback: MaxAdListener = callbacks
    val revenueCallback: MaxAdRevenueListener = callbacks

    // things for ad info
    private val adFormatType = GarsavanAdFormatType.INTER

    /**
     * Set on a successful load and again on display, this field feeds the revenue, network,
     * placement, creative and latency getters, which return null until a load succeeds.
     */
    @Volatile
    private var maxAdInfo: MaxAd? = null

    @Volatile
    private var maxAdLoadErrorInfo: MaxError? = null

    @Volatile
    private var maxAdShowErrorInfo: MaxError? = null

    override val requestId: String
        get() = _requestId
    override val adLoadId: String
        get() = _adLoadId

    override val revenue: Double?
        get() = maxAdInfo?.revenue
    override val networkName: String?
        get() = maxAdInfo?.networkName
    override val placementTag: String?
        get() = maxAdInfo?.placement
    override val adFormat: String
        get() = adFormatType.name
    override val creativeId: String?
        get() = maxAdInfo?.creativeId
    override val latency: Long?
        get() = maxAdInfo?.requestLatencyMillis

    /**
     * With no replay or buffer, emit suspends until current collectors take each event, and an
     * event emitted while nothing collects is dropped.
     */
    private val showFlow = MutableSharedFlow<ShowEvent>()

    // common
    private val ad by lazy {
        adProvider().apply {
            setListener(loadShowCallback)
            setRevenueListener(revenueCallback)
            // This parameter is applied only once, when the lazy ad is first built, so later
            // changes to loads do not re-apply it.
            if (disableAutoRetry)
                setExtraParameter("disable_auto_retries", "true")
        }
    }

    override val isReady: Boolean
        get() = ad.isReady

    /**
     * A null value means the current load is still pending, while true or false is written by the
     * load callbacks.
     */
    private val _loadState = MutableStateFlow<Boolean?>(null)
    /**
     * Callback events are launched in this scope so that the listener methods return without
     * suspending.
     */
    private val scope = CoroutineScope(DispatcherProvider().unconfined)
    private var _requestId = ""
    private var _adLoadId = ""

    override suspend fun loadAd(adLoadId: String, requestId: String): Boolean {
        // Clearing the state to null first makes the await at the end wait for this request's
        // callback, instead of returning the previous load's result.
        _loadState.value = null
        maxAdInfo = null
        maxAdLoadErrorInfo = null
        maxAdShowErrorInfo = null
        _requestId = requestId
        _adLoadId = adLoadId
        ad.apply {
            requestLevelBidFloor?.let { pair ->
                GarsavanLogger.info(
                    tag = TAG,
                    message = "Setting request level bid floor for $adUnitId $pair"
                )
                // For example, a floor of 1.5 is sent as "1.50", and Locale.ROOT keeps the decimal
                // separator a dot whatever the device locale.
                setExtraParameter(pair.first, "%.2f".format(Locale.ROOT, pair.second))
            }
            loadAd()
        }
        // This suspends until onAdLoaded or onAdLoadFailed writes a non-null value, and
        // loadTimeout is not applied inside this method.
        return _loadState.filterNotNull().first()
    }

    override fun showAd(
        activity: Activity,
        placementId: String?,
        customData: String?
    ): SharedFlow<ShowEvent> {
        // Every call returns the same shared flow, so a collector kept from an earlier show also
        // receives later shows' events.
        ad.showAd(placementId, customData, activity)
        return showFlow.asSharedFlow()
    }

    override val loadErrorMsg: String?
        get() {
            // For example, the message "No fill" with a latency of 1500 ms gives "No fill. Latency
            // 1.5s".
            return maxAdLoadErrorInfo?.let {
                "${it.message}. Latency ${
                    it.requestLatencyMillis.toDuration(DurationUnit.MILLISECONDS)
                }"
            }
        }
    override val showErrorMsg: String?
        get() = maxAdShowErrorInfo?.message

    override fun destroy() {
        // Only the event scope is cancelled here, and the wrapped MaxInterstitialAd is not
        // destroyed by this call.
        scope.cancel()
    }

    override fun setExtraParameter(key: String, value: String?) {
        ad.setExtraParameter(key, value)
    }

    override fun setLocalExtraParameter(key: String, value: Any?) {
        ad.setLocalExtraParameter(key, value)
    }

    private inner class ApplovinCallbacks : MaxAdListener, MaxAdRevenueListener {
        override fun onAdLoaded(maxAd: MaxAd) {
            maxAdInfo = maxAd
            _loadState.value = true
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            maxAdLoadErrorInfo = error
            _loadState.value = false
        }

        /**
         * Display info replaces load info, so the getters then describe the ad actually shown.
         */
        override fun onAdDisplayed(maxAd: MaxAd) {
            maxAdInfo = maxAd
            scope.launch {
                showFlow.emit(ShowEvent.Success(maxAd.toGarsavanAdInternal(requestId, adLoadId)))
            }
        }

        override fun onAdHidden(maxAd: MaxAd) {
            scope.launch {
                // Both emits run in one coroutine, so when the reward flag is set, Reward always
                // reaches collectors before Hidden.
                if (isRewardOnAdHidden) {
                    showFlow.emit(ShowEvent.Reward(maxAd.toGarsavanAdInternal(requestId, adLoadId)))
                }
                showFlow.emit(ShowEvent.Hidden(maxAd.toGarsavanAdInternal(requestId, adLoadId)))
            }
        }

        override fun onAdClicked(maxAd: MaxAd) {
            scope.launch {
                showFlow.emit(ShowEvent.Clicked(maxAd.toGarsavanAdInternal(requestId, adLoadId)))
            }
        }

        override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
            // The error is stored before the launch, so showErrorMsg is already set when
            // collectors see Failed.
            maxAdShowErrorInfo = error
            scope.launch {
                showFlow.emit(
                    ShowEvent.Failed(
                        maxAd.toGarsavanAdInternal(requestId, adLoadId),
                        error.message
                    )
                )
            }
        }

        override fun onAdRevenuePaid(maxAd: MaxAd) {
            scope.launch {
                showFlow.emit(ShowEvent.Revenue(maxAd.toGarsavanAdInternal(requestId, adLoadId)))
            }
        }
    }

    override fun toString(): String {
        return "ApplovinInterstitialAd(adUnitId='$adUnitId', revenue=$revenue, networkName='$networkName', adFormat='$adFormat', isReady=$isReady)"
    }

    companion object {
        private const val TAG = "ApplovinInterstitialAd"
    }
}
