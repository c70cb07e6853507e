/*
 * Defines one fullscreen AppLovin ad wrapper: a suspending load that reports success as a Boolean,
 * a show call that emits ShowEvent values through a SharedFlow, extra-parameter setters and
 * destroy.
 */
package com.garsavan.ads.internal.adapter.applovin

import android.app.Activity
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.adapter.ShowEvent
import kotlinx.coroutines.flow.SharedFlow
import kotlin.time.Duration

internal interface ApplovinAd : GarsavanAdInternal {

    val loadTimeout: Duration
    val loadErrorMsg: String?
    val showErrorMsg: String?
    val isReady: Boolean
    val bidFloor: Double

    /**
     * A false result leaves the reason in loadErrorMsg, which startLoadingAd logs and reports.
     */
    suspend fun loadAd(adLoadId: String, requestId: String): Boolean

    fun showAd(
        activity: Activity,
        placementId: String?,
        customData: String?,
    ): SharedFlow<ShowEvent>

    fun setExtraParameter(key: String, value: String?)

    fun setLocalExtraParameter(key: String, value: Any?)

    fun destroy()
}
