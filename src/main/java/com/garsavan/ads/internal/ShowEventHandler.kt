package com.garsavan.ads.internal

import android.os.Handler
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.ads.internal.adapter.ShowEvent
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Collects show events, tracks them in the background and forwards them to the
 * callback on the given handler. Hidden and failed events end the collection.
 */
internal class ShowEventHandler(
    private val handler: Handler,
    private val garsavanAds: GarsavanAdsImpl,
    private val adFormatType: GarsavanAdFormatType,
    private val callback: GarsavanAdsShowCallback,
    private val isHoldout: Boolean,
) : FlowCollector<ShowEvent> {
    /**
     * Every branch posts its callback to handler, so emit never waits for the callback or for
     * tracking.
     */
    override suspend fun emit(value: ShowEvent) {
        when (value) {
            is ShowEvent.Success -> {
                // Callback
                handler.post { callback.onAdShowSuccess(value.garsavanAd) }
            }
            is ShowEvent.Clicked -> {
                val garsavanAdInternal = value.garsavanAd
                // 1. External Event Tracking (Non-blocking)
                garsavanAds.scope.launch {
                    // Tracking runs in garsavanAds.scope, not in this coroutine, so it does not
                    // delay emit.
                    logAdClicked(garsavanAds, garsavanAdInternal, isHoldout)
                }
                // 2. Callback (Main thread)
                handler.post { callback.onAdClicked(garsavanAdInternal) }
            }
            is ShowEvent.Revenue -> {
                // Tracking
                garsavanAds.scope.launch {
                    logEstimatedRevenue(value, garsavanAds, adFormatType, isHoldout)
                }
                // Callback
                handler.post { callback.onAdRevenuePaid(value.garsavanAd) }
            }
            is ShowEvent.Reward -> {
                // Reward callback
                if (adFormatType == GarsavanAdFormatType.REWARD) {
                    // Reward events for any format other than REWARD are dropped without a
                    // callback.
                    handler.post { callback.onAdRewarded(value.garsavanAd) }
                }
            }
            is ShowEvent.Hidden -> {
                val garsavanAdInternal = value.garsavanAd
                // Tracking
                garsavanAds.scope.launch {
                    logAdHidden(garsavanAds, garsavanAdInternal, isHoldout)
                }
                // Callback
                handler.post { callback.onAdHidden(garsavanAdInternal) }
                // Ends collection after Hidden. The callback is already queued on handler and
                // tracking runs in garsavanAds.scope, so cancelling here drops neither.
                currentCoroutineContext().cancel()
            }
            is ShowEvent.Failed -> {
                val garsavanAdInternal = value.garsavanAd
                // Tracking
                garsavanAds.scope.launch {
                    logAdShowFailed(garsavanAds, garsavanAdInternal, adFormatType, isHoldout, value)
                }
                // Callback
                handler.post {
                    // The error carries the ad unit id only for holdout ads; otherwise it is null.
                    callback.onAdShowFailed(
                        garsavanAdInternal,
                        GarsavanAdError(
                            value.error,
                            if (isHoldout) garsavanAdInternal.adUnitId else null,
                        ),
                    )
                }
                // Failed also ends collection, after the tracking launch and the callback post.
                currentCoroutineContext().cancel()
            }
        }
    }
}
