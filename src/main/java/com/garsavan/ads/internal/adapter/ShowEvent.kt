/*
 * Models the outcomes of showing an ad as a closed set of events, each carrying the
 * GarsavanAdInternal it concerns; only Failed adds a reason string.
 */
package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdInternal

internal sealed class ShowEvent {
    data class Success(val garsavanAd: GarsavanAdInternal) : ShowEvent()
    data class Failed(val garsavanAd: GarsavanAdInternal, val error: String) : ShowEvent()
    data class Clicked(val garsavanAd: GarsavanAdInternal) : ShowEvent()
    data class Hidden(val garsavanAd: GarsavanAdInternal) : ShowEvent()
    data class Revenue(val garsavanAd: GarsavanAdInternal) : ShowEvent()
    data class Reward(val garsavanAd: GarsavanAdInternal) : ShowEvent()
}
