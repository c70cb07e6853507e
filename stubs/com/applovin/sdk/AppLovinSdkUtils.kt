// Stand-in for the AppLovin MAX SDK (not served by any registry): only the members this project calls.
package com.applovin.sdk

import android.content.Context
import android.content.res.Configuration
import kotlin.math.roundToInt

object AppLovinSdkUtils {
    class Size(val width: Int, val height: Int) {
        override fun toString(): String = "Size(${width}x$height)"
    }

    @JvmStatic
    fun isTablet(context: Context): Boolean {
        val sizeClass = context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        return sizeClass >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int =
        (dp * context.resources.displayMetrics.density).roundToInt()

    @JvmStatic
    fun pxToDp(context: Context, px: Int): Int =
        (px / context.resources.displayMetrics.density).roundToInt()
}
