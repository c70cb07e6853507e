/*
 * Reports whether a fallback load ended in success; any other LoadEvent yields false.
 */
package com.garsavan.ads.internal

import com.garsavan.ads.internal.adapter.LoadEvent

internal suspend fun isFallbackLoadSuccess(
    result: LoadEvent
): Boolean {
    return result is LoadEvent.Success
}
