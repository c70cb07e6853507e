/*
 * Reports a failed ad show to an optional suspend callback as format enum name, message, init
 * status and holdout flag.
 */
package com.garsavan.ads.internal

import com.garsavan.ads.GarsavanAdFormatType

internal suspend fun invokeTrackAdShowFailed(
    trackAdShowFailed: (suspend (String, String, Boolean?, Boolean) -> Unit)?,
    adFormatType: GarsavanAdFormatType,
    errorMsg: String,
    isHoldout: Boolean
) {
    // A null callback makes this a no-op.
    trackAdShowFailed?.invoke(
        adFormatType.name,
        errorMsg,
        isGarsavanInitialized(),
        isHoldout
    )
}
