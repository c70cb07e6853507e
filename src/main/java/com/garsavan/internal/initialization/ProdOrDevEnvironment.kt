/*
 * Resolves an app id to a backend base URL. One specific id logs a warning and yields the DEV url,
 * and every other id yields the PROD url. provide reads only its argument, so calling it on either
 * constant gives the same result.
 */
package com.garsavan.internal.initialization

import com.garsavan.internal.util.GarsavanLogger

/**
 * Maps an app id to the correct environment.
 */
enum class ProdOrDevEnvironment(private val url: String) {
    PROD(url = "https://api-gateway.prod-eu.orbit.example"),
    DEV(url = "https://api-gateway.dev.orbit.example")
    ;

    companion object {
        private const val TAG = "ProdOrDevEnvironment"
    }

    fun provide(appId: String) = when (appId) {
        "YOUR_DEV_APP_ID" -> {
            GarsavanLogger.warn(TAG,  "Detected account $appId, using dev environment")
            DEV.url
        }
        else -> PROD.url
    }
}
