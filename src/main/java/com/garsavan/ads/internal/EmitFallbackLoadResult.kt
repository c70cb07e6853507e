package com.garsavan.ads.internal

import com.garsavan.ads.internal.adapter.LoadEvent
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.FlowCollector

/**
 * Awaits the deferred load result and emits it to the flow collector.
 */
internal suspend fun emitFallbackLoadResult(
    loadResult: Deferred<LoadEvent>,
    collector: FlowCollector<LoadEvent>,
) {
    // If the deferred failed or was cancelled, await throws and nothing is emitted.
    val result = loadResult.await()
    collector.emit(result)
}
