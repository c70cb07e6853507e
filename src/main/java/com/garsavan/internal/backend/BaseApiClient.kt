/*
 * Gives API client subclasses one Ktor HttpClient built on the passed engine, plus a JSON content
 * type and a Json instance. The client retries with backoff, decodes JSON, applies a 15 s request
 * timeout and logs through GarsavanLogger. handleApiException lets subclasses turn a caught
 * exception into a logged Result.failure.
 */
package com.garsavan.internal.backend

import com.garsavan.internal.util.GarsavanLogger
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.http.ContentType
import io.ktor.serialization.kotlinx.json.json
import java.net.SocketTimeoutException
import kotlin.math.pow
import kotlin.random.Random
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.serialization.json.Json

internal abstract class BaseApiClient(
    engine: HttpClientEngine,
) {
    companion object {
        private const val TAG = "BaseApiClient"
        /**
         * These are retries after the first try, so a request can go out up to four times.
         */
        private const val RETRY_ATTEMPTS = 3
        /**
         * This is in milliseconds, kept as a Double so delayMillis can multiply it by a power of
         * two.
         */
        private const val RETRY_DELAY_BASE = 0.5e3
        /**
         * This caps only the exponential part of the delay; the random jitter is added on top of
         * it.
         */
        private const val RETRY_DELAY_MAX = 5e3.toLong()
        private val REQUEST_TIMEOUT = 15.toDuration(DurationUnit.SECONDS)
    }

    protected val contentType: ContentType = ContentType.Application.Json

    /**
     * Unknown response fields are skipped, and relaxed JSON such as unquoted strings is accepted.
     * This must stay declared above client, because properties initialize in order and client
     * reads it.
     */
    protected val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    protected val client: HttpClient = HttpClient(engine = engine) {
        install(HttpRequestRetry) {
            maxRetries = RETRY_ATTEMPTS

            // Exceptions raised while sending, timeouts included, trigger a retry, and so do 5xx
            // responses.
            retryOnException(retryOnTimeout = true)
            retryOnServerErrors()
            // RETRY_DELAY_BASE ms doubled on each retry (0.5 s, 1 s, 2 s), at most RETRY_DELAY_MAX,
            // plus up to 1 s at random, as exponentialDelay adds.
            delayMillis { retry ->
                minOf((RETRY_DELAY_BASE * 2.0.pow(retry - 1)).toLong(), RETRY_DELAY_MAX) + Random.nextLong(1000)
            }

            // Retried requests carry their retry number in this header so the server can tell them
            // apart.
            modifyRequest { request ->
                request.headers.append("x-retry-count", retryCount.toString())
            }
        }
        install(plugin = ContentNegotiation) { json(json) }
        // When a request exceeds this limit it throws HttpRequestTimeoutException, which the retry
        // setting above retries and handleApiException logs as a warning.
        install(plugin = HttpTimeout) { requestTimeoutMillis = REQUEST_TIMEOUT.inWholeMilliseconds }
        install(plugin = Logging) {
            logger = object : Logger {
                override fun log(message: String) {
                    GarsavanLogger.debug(TAG, message)
                }
            }
            level = LogLevel.ALL
            // LogLevel.ALL prints headers, so the API key header value is masked in the log
            // output.
            sanitizeHeader { it.equals("x-api-key", ignoreCase = true) }
        }
    }

    protected fun handleApiException(e: Exception, tag: String): Result<Nothing> {
        // The Ktor and java.net timeout types get a warning with no stack trace, and every other
        // exception is logged as an error together with it.
        when (e) {
            is HttpRequestTimeoutException,
            is SocketTimeoutException,
            is ConnectTimeoutException -> {
                GarsavanLogger.warn(tag, "Request timed out: ${e.message}")
            }
            else -> {
                GarsavanLogger.error(tag, "Error sending a request. ${e.message}", e)
            }
        }

        // The result is always a failure, and its Nothing type lets it be returned from a function
        // of any Result type.
        return Result.failure(exception = e)
    }
}
