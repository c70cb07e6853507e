package com.garsavan.ads.internal.service

import com.garsavan.ads.GarsavanAdFormatType

/**
 * Ad capping: whether one more fullscreen ad of a format may be shown now.
 */
internal interface AdRules {
    fun canShowAd(adFormatType: GarsavanAdFormatType, isHoldout: Boolean): Boolean
    fun logAdShown(adFormatType: GarsavanAdFormatType, isHoldout: Boolean)
}
