/*
 * Records when fullscreen ads were shown for each format and checks those times against the
 * configured limits before another show. logAdShown appends a timestamp and canShowAd counts the
 * stored timestamps that fall inside each limit's window. Both methods are synchronized on the
 * instance because they share shownTimes. The limits are read again from adFormatsProvider on
 * every check, so a config that arrives later applies at once.
 */
package com.garsavan.ads.internal.service

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.internal.backend.model.AdFormats
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.util.GarsavanLogger

/**
 * Each limit allows at most `limit` shows of a format within `amount` units of time. Holdout users
 * are not capped, and their shows are not counted.
 */
internal class AdRulesImpl(
    private val timeProvider: TimeProvider,
    private val adFormatsProvider: () -> AdFormats?,
) : AdRules {
    /**
     * Show times in milliseconds for each format, appended by logAdShown; nothing in this class
     * removes entries.
     */
    private val shownTimes = mutableMapOf<GarsavanAdFormatType, MutableList<Long>>()

    @Synchronized
    override fun canShowAd(adFormatType: GarsavanAdFormatType, isHoldout: Boolean): Boolean {
        if (isHoldout) return true
        // With no config yet, every format may be shown.
        val adFormats = adFormatsProvider() ?: return true
        val limits = when (adFormatType) {
            GarsavanAdFormatType.INTER -> adFormats.interstitial
            GarsavanAdFormatType.REWARD -> adFormats.rewarded
            // Banners and MRECs have no limits here, so they are never capped.
            GarsavanAdFormatType.BANNER, GarsavanAdFormatType.MREC -> emptyList()
        }
        val now = timeProvider.currentTimeMillis()
        val shown = shownTimes[adFormatType].orEmpty()
        val capping = limits.firstOrNull { limit ->
            val amount = limit.amount ?: return@firstOrNull false
            val maxShows = limit.limit ?: return@firstOrNull false
            // For example, amount 30 with MINUTES and limit 3 gives a window of 1,800,000 ms;
            // three shows inside it make 3 >= 3, so the format is capped. The check is strict, so
            // a show exactly one window old no longer counts. A limit that lacks amount or limit
            // is skipped.
            shown.count { now - it < amount * limit.unit.millis } >= maxShows
        }
        capping?.let { GarsavanLogger.info(TAG, "$adFormatType capped by $it") }
        return capping == null
    }

    @Synchronized
    override fun logAdShown(adFormatType: GarsavanAdFormatType, isHoldout: Boolean) {
        if (isHoldout) return
        shownTimes.getOrPut(adFormatType) { mutableListOf() }.add(timeProvider.currentTimeMillis())
    }

    private companion object {
        const val TAG = "AdRules"
    }
}
