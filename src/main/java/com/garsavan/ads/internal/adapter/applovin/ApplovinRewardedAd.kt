/*
 * Wraps an AppLovin MAX rewarded ad behind the ApplovinAd interface, turning its callbacks into a
 * suspending load result and a stream of show events. The MAX ad object is created lazily on first
 * use, and the single ApplovinCallbacks instance is then attached as both its load/show and
 * revenue listener. loadAd clears the previous result and errors, records the ids, starts the SDK
 * load and suspends until onAdLoaded or onAdLoadFailed sets the load state. Display, click,
 * reward, hide and revenue callbacks each launch an emission on showFlow in an unconfined scope,
 * which destroy cancels.
 */
package com.garsavan.ads.internal.adapter.applovin

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.util.GarsavanLogger
import java.util.Locale
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/**
 * requestLevelBidFloor pairs an extra-parameter key with a floor value that is re-sent before
 * every load, while bidFloor is only exposed to callers.
 */
internal class ApplovinRewardedAd(
    adProvider: () -> MaxRewardedAd,
    override val adUnitId: String,
    override val loadTimeout: Duration,
    private val disableAutoRetry: Boolean,
    private val requestLevelBidFloor: Pair<String, Double>?,
    override val bidFloor: Double
) : ApplovinAd {

    // One listener object serves both the load/show and the revenue callbacks
    private val callbacks = ApplovinCallbacks()
    /**
     * Both fields reference the same callbacks object, typed by the listener role each one plays.
     */
    val loadShowCallback: MaxRewardedAdListener = callbacks
    val revenueCallback: MaxAdRevenueListener = callbacks

    private val adFormatType = GarsavanAdFormatType.REWARD

    /**
     * With no replay or buffer, an event emitted while nobody is collecting is dropped, so callers
     * should collect right after showAd returns.
     */
    internal val showFlow = MutableSharedFlow<ShowEvent>()

    @Volatile
    private var maxAdInfo: MaxAd? = null

    @Volatile
    private var maxAdLoadErrorInfo: MaxError? = null

    @Volatile
    private var maxAdShowErrorInfo: MaxError? = null

    /**
     * Listeners and the auto-retry flag are set once, at creation; reading isReady or calling
     * toString also triggers this creation.
     */
    private val ad by lazy {
        adProvider().also {
            it.setListener(loadShowCallback)
            it.setRevenueListener(revenueCallback)
            if (disableAutoRetry) {
                it.setExtraParameter("disable_auto_retries", "true")
            }
        }
    }

    /**
     * Null means no result yet, true means loaded and false means failed; only the load callbacks
     * write a non-null value.
     */
    private val _loadState = MutableStateFlow<Boolean?>(null)

    /**
     * On an unconfined dispatcher, each launched emit starts immediately on the callback's thread
     * and runs until its first suspension.
     */
    private val scope = CoroutineScope(DispatcherProvider().unconfined)

    /**
     * Starts empty rather than null; each load overwrites it with the given value.
     */
    override var requestId: String = ""
        private set

    override var adLoadId: String = ""
        private set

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

    override val isReady: Boolean
        get() = ad.isReady

    /**
     * For example, a 1500 ms latency renders as "<message>. Latency 1.5s".
     */
    override val loadErrorMsg: String?
        get() = maxAdLoadErrorInfo?.let {
            "${it.message}. Latency ${it.requestLatencyMillis.milliseconds}"
        }

    override val showErrorMsg: String?
        get() = maxAdShowErrorInfo?.message

    override suspend fun loadAd(adLoadId: String, requestId: String): Boolean {
        // Resetting first makes filterNotNull wait for this load's callback rather than return a
        // previous load's result.
        _loadState.value = null
        this.maxAdInfo = null
        this.maxAdLoadErrorInfo = null
        this.maxAdShowErrorInfo = null

        this.requestId = requestId
        this.adLoadId = adLoadId

        requestLevelBidFloor?.let {
            GarsavanLogger.info(TAG, "Setting request level bid floor for ${ad.adUnitId} $it")
            // Locale.ROOT keeps a dot as the decimal separator, so 1.234 is sent as "1.23" and 0.5
            // as "0.50".
            ad.setExtraParameter(it.first, String.format(Locale.ROOT, "%.2f", it.second)) // Format to 2 decimal places
        }
        ad.loadAd()

        // Suspends until either load callback fires, then returns true for loaded or false for
        // failed.
        return _loadState.filterNotNull().first()
    }

    override fun showAd(activity: Activity, placementId: String?, customData: String?): SharedFlow<ShowEvent> {
        // Outcomes arrive only later through the callbacks, so the returned flow is a read-only
        // view that carries them.
        ad.showAd(placementId, customData, activity)
        return showFlow.asSharedFlow()
    }

    override fun destroy() {
        // Cancelling the scope stops pending emissions, and callbacks that arrive afterwards
        // launch nothing.
        scope.cancel()
    }

    override fun setExtraParameter(key: String, value: String?) {
        ad.setExtraParameter(key, value)
    }

    override fun setLocalExtraParameter(key: String, value: Any?) {
        ad.setLocalExtraParameter(key, value)
    }

    override fun toString(): String {
        return "ApplovinRewardedAd(adUnitId='$adUnitId', revenue=$revenue," +
                " networkName='$networkName', adFormat='$adFormat', isReady=$isReady)"
    }

    companion object {
        private const val TAG = "ApplovinRewardedAd"
    }

    private inner class ApplovinCallbacks : MaxRewardedAdListener, MaxAdRevenueListener {
        override fun onAdLoaded(maxAd: MaxAd) {
            // maxAdInfo is set before the load state, so revenue and networkName are already
            // readable when loadAd resumes.
            maxAdInfo = maxAd
            _loadState.value = true
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            maxAdLoadErrorInfo = error
            _loadState.value = false
        }

        override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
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

        override fun onAdDisplayed(maxAd: MaxAd) {
            // Replaces the load-time info with the info of the ad that was actually displayed.
            this@ApplovinRewardedAd.maxAdInfo = maxAd
            scope.launch {
                showFlow.emit(ShowEvent.Success(maxAd.toGarsavanAdInternal(requestId, adLoadId)))
            }
        }

        override fun onAdClicked(maxAd: MaxAd) {
            scope.launch {
                showFlow.emit(ShowEvent.Clicked(maxAd.toGarsavanAdInternal(requestId, adLoadId)))
            }
        }

        override fun onUserRewarded(maxAd: MaxAd, reward: MaxReward) {
            scope.launch {
                showFlow.emit(ShowEvent.Reward(maxAd.toGarsavanAdInternal(requestId, adLoadId)))
            }
        }

        override fun onAdHidden(maxAd: MaxAd) {
            scope.launch {
                showFlow.emit(ShowEvent.Hidden(maxAd.toGarsavanAdInternal(requestId, adLoadId)))
            }
        }

        override fun onAdRevenuePaid(maxAd: MaxAd) {
            scope.launch {
                showFlow.emit(ShowEvent.Revenue(maxAd.toGarsavanAdInternal(requestId, adLoadId)))
            }
        }
    }
}
