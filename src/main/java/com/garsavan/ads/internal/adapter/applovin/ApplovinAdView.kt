/*
 * Hosts an AppLovin MaxAdView inside a GarsavanAdView so that banner and MREC ads can be loaded,
 * refreshed and torn down. Each load builds a fresh MaxAdView. It wires in listeners that stamp
 * every event with a newly generated load id, report the event to the event tracker, and forward
 * it to the caller's callback through a handler captured at load time. Most public methods run
 * their work on a main-dispatcher coroutine scope, so changes to maxAdView happen there in order.
 * Calls that run while no view exists only log a warning.
 */
package com.garsavan.ads.internal.adapter.applovin

import android.content.Context
import android.os.Handler
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxAdViewConfiguration
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdView
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.internal.AdViewEventTracker
import com.garsavan.ads.toGarsavanAd
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.AndroidHandler
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ApplovinAdView(
    context: Context,
    private val adUnitId: String,
    private val adFormat: GarsavanAdFormatType,
    private val isAdaptive: Boolean,
    private val eventTracker: AdViewEventTracker,
    private val uniqueIdGenerator: UniqueIdGenerator,
    private val applovinAdViewProvider: (String, MaxAdViewConfiguration) -> MaxAdView,
) : GarsavanAdView(context) {
    companion object {
        private const val TAG = "ApplovinAdView"
    }

    private val scope = CoroutineScope(DispatcherProvider().main)

    /**
     * Written directly on the caller's thread and read inside the load coroutine, so it is
     * volatile. It is applied only when a load starts, so a change made after load affects only
     * the next load.
     */
    @Volatile
    private var placement: String? = null

    /**
     * Read inside the runnables that are posted to the handler. While it is null, events are still
     * tracked but nothing is forwarded.
     */
    @Volatile
    private var listener: GarsavanAdsAdViewCallback? = null

    /**
     * Holds the view that is currently added as a child. Every load replaces it and destroy clears
     * it.
     */
    var maxAdView: MaxAdView? = null

    override fun setListener(callback: GarsavanAdsAdViewCallback) {
        // The assignment is queued on the main scope rather than done inline, so an event posted
        // before that coroutine runs still sees the previous or null listener.
        scope.launch {
            listener = callback
        }
    }

    override fun setPlacement(placement: String?) {
        this.placement = placement
    }

    override fun load() {
        // Created once per load and shared by both the ad listener and the revenue listener of
        // that load.
        val handler = AndroidHandler.createHandler()
        scope.launch {
            // The same id is passed as both arguments of toGarsavanAdInternal in every callback,
            // so all events of one load share one id.
            val adLoadId = uniqueIdGenerator()
            // Destroy any previous instance before loading a new one
            maxAdView?.let { existing ->
                existing.destroy()
                removeView(existing)
                maxAdView = null
            }
            // Throws for formats other than BANNER and MREC. Because this runs inside the
            // coroutine, the error surfaces in the scope and not at the caller of load.
            val newAdView = createMaxAdView(adUnitId)
            maxAdView = newAdView
            // Placement is read at this moment, so only the value set before the coroutine runs is
            // used.
            newAdView.setPlacement(placement)
            newAdView.setListener(createAdListener(adLoadId, handler))
            newAdView.setRevenueListener { ad ->
                val internalAd = ad.toGarsavanAdInternal(adLoadId, adLoadId)
                eventTracker.trackRevenue(internalAd)
                handler.post {
                    listener?.onAdRevenuePaid(internalAd.toGarsavanAd())
                }
            }
            // The load is requested before the view is attached as a child.
            newAdView.loadAd()
            addView(newAdView)
        }
    }

    /**
     * Captures adLoadId and the handler, so each MaxAdView gets its own listener tied to its own
     * load.
     */
    private fun createAdListener(
        adLoadId: String,
        handler: Handler,
    ): MaxAdViewAdListener =
        object : MaxAdViewAdListener {
            override fun onAdLoaded(ad: MaxAd) {
                val internalAd = ad.toGarsavanAdInternal(adLoadId, adLoadId)
                eventTracker.trackLoadSuccess(internalAd)
                handler.post {
                    listener?.onAdLoadSuccess(internalAd.toGarsavanAd())
                }
            }

            override fun onAdLoadFailed(
                adUnitId: String,
                error: MaxError,
            ) {
                // The same message goes to the tracker and, wrapped with the adUnitId reported by
                // the SDK, to the caller's callback.
                val errorMsg = "Banner ad load failed: ${error.message}"
                eventTracker.trackLoadFailed(adUnitId, adLoadId, errorMsg)
                handler.post {
                    listener?.onAdLoadFailed(
                        GarsavanAdError(errorMsg, adUnitId),
                    )
                }
            }

            // Display, hidden, expanded and collapsed events are ignored.
            override fun onAdDisplayed(ad: MaxAd) {}

            override fun onAdClicked(ad: MaxAd) {
                val internalAd = ad.toGarsavanAdInternal(adLoadId, adLoadId)
                eventTracker.trackClicked(internalAd)
                handler.post {
                    listener?.onAdClicked(internalAd.toGarsavanAd())
                }
            }

            override fun onAdHidden(ad: MaxAd) {}

            override fun onAdDisplayFailed(
                ad: MaxAd,
                error: MaxError,
            ) {
                // Display failures are only tracked and are never forwarded to the listener.
                val internalAd = ad.toGarsavanAdInternal(adLoadId, adLoadId)
                val errorMsg = "Banner ad display failed: ${error.message}"
                eventTracker.trackDisplayFailed(internalAd, errorMsg)
            }

            override fun onAdExpanded(ad: MaxAd) {}

            override fun onAdCollapsed(ad: MaxAd) {}
        }

    /**
     * BANNER maps isAdaptive true to ANCHORED and false to NONE. MREC uses the default
     * configuration and ignores isAdaptive.
     */
    private fun createMaxAdView(adUnitId: String): MaxAdView =
        when (adFormat) {
            GarsavanAdFormatType.BANNER -> {
                val configuration =
                    MaxAdViewConfiguration
                        .builder()
                        .setAdaptiveType(
                            if (isAdaptive) {
                                MaxAdViewConfiguration.AdaptiveType.ANCHORED
                            } else {
                                MaxAdViewConfiguration.AdaptiveType.NONE
                            },
                        ).build()
                applovinAdViewProvider(adUnitId, configuration)
            }

            GarsavanAdFormatType.MREC -> {
                val configuration = MaxAdViewConfiguration.builder().build()
                applovinAdViewProvider(adUnitId, configuration)
            }

            else -> {
                error(
                    "Unsupported ad format: $adFormat",
                )
            }
        }

    override fun startAutoRefresh() {
        scope.launch {
            maxAdView?.startAutoRefresh()
                ?: GarsavanLogger.warn(TAG, "startAutoRefresh called but maxAdView is null")
        }
    }

    override fun stopAutoRefresh() {
        scope.launch {
            maxAdView?.run {
                // Allow pausing auto-refresh immediately
                setExtraParameter("allow_pause_auto_refresh_immediately", "true")
                stopAutoRefresh()
            } ?: GarsavanLogger.warn(TAG, "stopAutoRefresh called but maxAdView is null")
        }
    }

    override fun destroy() {
        scope.launch {
            maxAdView?.let { adView ->
                adView.setListener(null)
                adView.setRevenueListener(null)
                adView.destroy()
                removeView(adView)
                maxAdView = null
            }
        }
    }

    /**
     * Applied only to the current view. Each load creates a new view, so values set here do not
     * carry over to the next load.
     */
    override fun setExtraParameterForKey(
        key: String,
        value: String?,
    ) {
        scope.launch {
            maxAdView?.setExtraParameter(key, value) ?: GarsavanLogger.warn(
                TAG,
                "setExtraParameterForKey called but maxAdView is null",
            )
        }
    }

    /**
     * Like setExtraParameterForKey, this is lost when load replaces the view.
     */
    override fun setLocalExtraParameterForKey(
        key: String,
        value: Any?,
    ) {
        scope.launch {
            maxAdView?.setLocalExtraParameter(key, value) ?: GarsavanLogger.warn(
                TAG,
                "setLocalExtraParameterForKey called but maxAdView is null",
            )
        }
    }

    /**
     * Like the other setters, a value set while maxAdView is null is dropped after the warning.
     */
    override fun setCustomData(value: String?) {
        scope.launch {
            maxAdView?.setCustomData(value) ?: GarsavanLogger.warn(
                TAG,
                "setCustomData called but maxAdView is null",
            )
        }
    }
}
