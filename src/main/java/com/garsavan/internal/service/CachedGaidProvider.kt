package com.garsavan.internal.service

import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Fetches the advertising id once in the background; until then, or when it fails, it is null.
 */
class CachedGaidProvider(delegate: DefaultGaidProvider, scope: CoroutineScope) {
    @Volatile
    private var gaid: String? = null

    init {
        scope.launch {
            gaid = runCatching { delegate.get() }
                .onFailure { GarsavanLogger.warn("CachedGaidProvider", "GAID not available: ${it.message}") }
                .getOrNull()
        }
    }

    fun getCached(): String? = gaid
}
