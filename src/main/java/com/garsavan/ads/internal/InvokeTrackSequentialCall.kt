/*
 * Reports a sequential call to an optional suspend callback, with the same argument order as
 * invokeTrackAdShowFailed; a null callback skips it.
 */
package com.garsavan.ads.internal

import com.garsavan.ads.GarsavanAdFormatType

internal suspend fun invokeTrackSequentialCall(
    trackSequentialCall: (suspend (String, String, Boolean?, Boolean) -> Unit)?,
    adFormatType: GarsavanAdFormatType,
    errorMsg: String,
    isHoldout: Boolean
) {
    trackSequentialCall?.invoke(
        adFormatType.name,
        errorMsg,
        isGarsavanInitialized(),
        isHoldout
    )
}
