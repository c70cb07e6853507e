/*
 * Base FrameLayout for a displayed ad unit; subclasses supply the listener, placement, custom
 * data, extra parameters, loading, auto-refresh control and teardown.
 */
package com.garsavan.ads

import android.content.Context
import android.widget.FrameLayout

abstract class GarsavanAdView(context: Context) : FrameLayout(context) {
    abstract fun setListener(callback: GarsavanAdsAdViewCallback)
    abstract fun setPlacement(placement: String?)
    abstract fun setCustomData(value: String?)
    abstract fun setExtraParameterForKey(key: String, value: String?)
    abstract fun setLocalExtraParameterForKey(key: String, value: Any?)
    abstract fun load()
    abstract fun destroy()
    abstract fun stopAutoRefresh()
    abstract fun startAutoRefresh()

}
