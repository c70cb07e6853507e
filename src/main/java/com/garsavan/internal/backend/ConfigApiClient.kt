/*
 * Posts configuration requests to a single per-app config endpoint and reports the outcome as a
 * Result. Both calls switch to the IO dispatcher and send the API key header, the shared content
 * type and a request body through the inherited client. They differ only in the "keys" query
 * parameter and in how the reply is decoded. A cancellation is rethrown, and any other exception
 * goes to handleApiException, whose value becomes the result.
 */
package com.garsavan.internal.backend

import com.garsavan.ads.internal.backend.model.AdsConfigurationRequest
import com.garsavan.ads.internal.backend.model.AdsConfigurationResponse
import com.garsavan.ads.internal.backend.model.ConfigRequest
import com.garsavan.ads.internal.backend.model.ConfigResponse
import com.garsavan.ads.internal.backend.model.ConfigServiceResponse
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.util.GarsavanLogger
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString

internal class ConfigApiClient(
    private val apiKey: String,
    appId: String,
    baseEndpoint: String,
    engine: HttpClientEngine = OkHttp.create()
) : BaseApiClient(engine) {

    /**
     * Built once at construction; for example, base "B" and app id "42" give
     * "B/configs/v1/apps/42".
     */
    private val url = "$baseEndpoint/configs/v1/apps/$appId"

    suspend fun sendRequest(configRequest: ConfigRequest?): Result<ConfigResponse> = withContext(
        DispatcherProvider().io) {
        GarsavanLogger.info(TAG, "Sending request to URL:\n$url\n" +
                "Request body:\n$configRequest")
        try {
            val httpResponse = client.post(url) {
                parameter("keys", DEFAULT_KEYS)
                contentType(this@ConfigApiClient.contentType)
                header(API_KEY_HEADER, apiKey)
                setBody(configRequest)
            }
            // The body is read as text first so it can be logged before decoding, and a decode
            // error falls into the generic catch below.
            val body = httpResponse.bodyAsText()
            GarsavanLogger.info(TAG, "Response:\n$body")
            val response = json.decodeFromString<ConfigServiceResponse>(body)
            // A reply without Applovin ad units becomes a failure, so callers only ever receive a
            // ConfigResponse that holds them.
            if (response.adUnitsApplovin != null) {
                Result.success(ConfigResponse(response.adUnitsApplovin))
            } else {
                GarsavanLogger.error(TAG, "Empty Applovin bid floors key. Is the application configured correctly in the Garsavan platform?")
                Result.failure(Exception("Empty Applovin bid floors config key"))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleApiException(e, TAG)
        }
    }

    suspend fun fetchAdsConfiguration(
        adsConfigurationRequest: AdsConfigurationRequest?
    ): Result<AdsConfigurationResponse> = withContext(DispatcherProvider().io) {
        GarsavanLogger.info(TAG, "Fetching ads configuration from $url")
        try {
            // The client decodes the body straight into the target type here, so the raw reply is
            // not logged.
            val response: AdsConfigurationResponse = client.post(url) {
                parameter("keys", KEYS_ADS_CONFIGURATION)
                contentType(this@ConfigApiClient.contentType)
                header(API_KEY_HEADER, apiKey)
                setBody(adsConfigurationRequest)
            }.body()
            Result.success(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handleApiException(e, TAG)
        }
    }

    companion object {
        internal const val API_KEY_HEADER = "X-API-KEY"

        private const val TAG = "ConfigApiClient"
        /**
         * These values pick which section the same endpoint returns for each call.
         */
        private const val KEYS_ADS_CONFIGURATION = "ads_configuration"
        private const val DEFAULT_KEYS = "adunits_applovin"
    }
}
