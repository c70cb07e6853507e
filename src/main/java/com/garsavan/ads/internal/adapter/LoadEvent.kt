package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdError

/**
 * Outcome of one fullscreen ad load.
 */
sealed class LoadEvent {
    data class Success(val garsavanAd: GarsavanAd) : LoadEvent()
    data class NoFill(val garsavanAdError: GarsavanAdError) : LoadEvent()
}
