// Stand-in for the AppLovin MAX SDK (not served by any registry): only the members this project calls.
package com.applovin.mediation

import android.content.Context
import com.applovin.sdk.AppLovinSdkUtils

class MaxAdFormat private constructor(
    val label: String,
    val size: AppLovinSdkUtils.Size,
) {
    /** BANNER: the given width, height widthDp * 50 / 320 clamped to 50..90. Others: [size]. */
    fun getAdaptiveSize(widthDp: Int, context: Context): AppLovinSdkUtils.Size =
        if (this === BANNER) {
            AppLovinSdkUtils.Size(widthDp, (widthDp * 50 / 320).coerceIn(50, 90))
        } else {
            size
        }

    override fun toString(): String = label

    companion object {
        @JvmField
        val BANNER = MaxAdFormat("BANNER", AppLovinSdkUtils.Size(320, 50))

        @JvmField
        val MREC = MaxAdFormat("MREC", AppLovinSdkUtils.Size(300, 250))

        /** Fullscreen formats have no fixed size here: 0x0. */
        @JvmField
        val INTERSTITIAL = MaxAdFormat("INTER", AppLovinSdkUtils.Size(0, 0))

        @JvmField
        val REWARDED = MaxAdFormat("REWARDED", AppLovinSdkUtils.Size(0, 0))
    }
}
