/*
 * Fills the config repository from an API client, and every request carries the same userId, time
 * zone id, locale language tag and version. initGarsavan sends an INTER config request that sorts
 * the user into holdout or trial. It then awaits a second call whose response sets the rewarded
 * interstitial fallback flag and the ad formats. fetchAdUnitIds turns the units returned for one
 * format into ApplovinAdUnit values and caches that format's low CPM share, which
 * getLowCpmShowPercentage later reads. getAdFormats stays null until the ads configuration call
 * succeeds with formats.
 */
package com.garsavan.internal.repository

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.internal.backend.model.AdFormats
import com.garsavan.ads.internal.backend.model.AdUnit
import com.garsavan.ads.internal.backend.model.AdUnitsResponse
import com.garsavan.ads.internal.backend.model.Ads
import com.garsavan.ads.internal.backend.model.AdsConfigurationRequest
import com.garsavan.ads.internal.backend.model.AdsConfigurationResponse
import com.garsavan.ads.internal.backend.model.ApplovinAd
import com.garsavan.ads.internal.backend.model.ConfigRequest
import com.garsavan.ads.internal.backend.model.ConfigResponse
import com.garsavan.ads.internal.model.ApplovinAdUnit
import com.garsavan.internal.backend.ConfigApiClient
import com.garsavan.internal.backend.model.AppStoreType
import com.garsavan.internal.backend.model.DeviceInfo
import com.garsavan.internal.initialization.InitResponse
import com.garsavan.internal.util.GarsavanLogger
import java.util.Locale
import java.util.TimeZone

internal class ConfigRepositoryImpl(
    private val configApiClient: ConfigApiClient,
    private val userId: String,
    private val version: String,
    private val timeZone: TimeZone,
    private val locale: Locale,
) : ConfigRepository {

    private companion object {
        private const val TAG = "ConfigRepository"
        private val TEST_INIT_CONFIG_RESPONSE =
            ConfigResponse(
                adUnitsResponse = AdUnitsResponse(
                    adUnits = emptyList(),
                    inHoldout = false,
                    dynamicKeyName = null,
                    isParallelLoading = false,
                ),
            )
        private val TEST_INTERSTITIAL_CONFIG_RESPONSE =
            ConfigResponse(
                adUnitsResponse = AdUnitsResponse(
                    adUnits = listOf(
                        AdUnit(
                            adUnitId = "YOUR_AD_UNIT_ID_1",
                            timeoutSecs = 120,
                            bidFloor = 0.01,
                            dynamicBidFloor = 2.0,
                        ),
                        AdUnit(
                            adUnitId = "YOUR_AD_UNIT_ID_2",
                            timeoutSecs = 120,
                            bidFloor = 0.01,
                            dynamicBidFloor = 1.5,
                        ),
                        AdUnit(
                            adUnitId = "YOUR_AD_UNIT_ID_3",
                            timeoutSecs = 120,
                            bidFloor = 0.01,
                            dynamicBidFloor = 0.5,
                        ),
                    ),
                    dynamicKeyName = "jC7Fp",
                    inHoldout = false,
                    lowCpmShowPercentage = 0.3f,
                ),
            )
    }

    // Low CPM show percentage per ad format
    private val lowCpmShowPercentageMap = mutableMapOf<GarsavanAdFormatType, Float>()
    
    // Store the ad formats from the ads configuration fetched during initialization
    private var adFormats: AdFormats? = null
    
    // feature flags
    override var isRewardedInterstitialFallbackEnabled = false

    /**
     * The first request is always an INTER request with request id "init" and an empty mediation
     * country code. The ads configuration call is made only after this request succeeds, and a
     * failure there is only logged, so it never changes the returned result.
     */
    override suspend fun initGarsavan(): Result<InitResponse> {
        val request = createRequest(adFormatType = GarsavanAdFormatType.INTER, mediationCountryCode = "", requestId = "init")
        return configApiClient.sendRequest(request).fold(
            onSuccess = { response ->
                val initResponse =
                    when (response.adUnitsResponse.inHoldout) {
                        true -> {
                            InitResponse.Holdout
                        }
                        false -> {
                            // A trial user gets PARALLEL when isParallelLoading is true and
                            // SEQUENTIAL otherwise. A holdout user gets no loading strategy at
                            // all.
                            val loadingStrategy =
                                when (response.adUnitsResponse.isParallelLoading) {
                                    true -> InitResponse.Trial.LoadingStrategy.PARALLEL
                                    false -> InitResponse.Trial.LoadingStrategy.SEQUENTIAL
                                }
                            InitResponse.Trial(loadingStrategy = loadingStrategy)
                        }
                    }
                // After successful init, fetch and store the ads configuration
                fetchAndStoreAdsConfiguration()
                
                Result.success(initResponse)
            },
            onFailure = {
                Result.failure(it)
            },
        )
    }

    /**
     * Each successful call with units overwrites the cached low CPM share for adFormatType, so
     * getLowCpmShowPercentage reflects the latest fetch for that format.
     */
    override suspend fun fetchAdUnitIds(
        adFormatType: GarsavanAdFormatType,
        requestId: String,
        mediationCountryCode: String,
    ): Result<List<ApplovinAdUnit>> {
        val configRequest = createRequest(
            adFormatType = adFormatType,
            mediationCountryCode = mediationCountryCode,
            requestId = requestId,
        )

        return configApiClient.sendRequest(configRequest).fold(
            onSuccess = { configResponse ->
                val adUnitsResponse = configResponse.adUnitsResponse
                when (adUnitsResponse.adUnits.isEmpty()) {
                    true -> {
                        // An empty unit list is reported as a failure, and the cached share for
                        // this format is left untouched in that case.
                        Result.failure(Exception("Orbit backend did *not* return AdUnitIds"))
                    }
                    false -> {
                        // A missing percentage becomes 0.0, and that 0.0 still replaces any share
                        // stored by an earlier fetch.
                        val lowCpmShowPercentage = adUnitsResponse.lowCpmShowPercentage ?: 0.0f

                        lowCpmShowPercentageMap[adFormatType] = lowCpmShowPercentage
                        GarsavanLogger.info(TAG, "Stored lowCpmShowPercentage for $adFormatType: $lowCpmShowPercentage")

                        Result.success(
                            adUnitsResponse.adUnits.mapIndexed { index, adUnit ->
                                val dynamicBidFloorKeyValuePair = if (adUnitsResponse.dynamicKeyName != null && adUnit.dynamicBidFloor != null) {
                                    adUnitsResponse.dynamicKeyName to adUnit.dynamicBidFloor
                                } else {
                                    null
                                }

                                val isLastAdUnit = index == adUnitsResponse.adUnits.lastIndex
                                // This fallback applies only to units whose bidFloor is null. For
                                // example, three such units get 1.0, 1.0 and 0.0, and a single
                                // unit is also the last one, so it gets 0.0.
                                val fallbackBidFloor = if (isLastAdUnit) 0.0 else 1.0

                                // Every unit in one response carries the same lowCpmShowPercentage
                                // value, which is the one just cached for the format.
                                ApplovinAdUnit(
                                    adUnitId = adUnit.adUnitId,
                                    timeoutSecs = adUnit.timeoutSecs,
                                    requestLevelBidFloor = dynamicBidFloorKeyValuePair,
                                    bidFloor = adUnit.bidFloor ?: fallbackBidFloor,
                                    lowCpmShowPercentage = lowCpmShowPercentage,
                                )
                            },
                        )
                    }
                }
            },
            onFailure = {
                Result.failure(it)
            },
        )
    }
    
    // Fetch ads configuration from the API and store its feature flags and ad formats
    private suspend fun fetchAndStoreAdsConfiguration(): Result<AdsConfigurationResponse> {
        // The request carries the same user and device fields as createRequest but has no ads
        // section, so it does not depend on any ad format.
        val request = AdsConfigurationRequest(
            userId = userId,
            deviceInfo = DeviceInfo(
                appStore = AppStoreType.GooglePlayStore,
                timeZone = timeZone.id,
                region = locale.toLanguageTag(),
                platformVersion = version,
            ),
        )
        
        // initGarsavan discards this result. The flag keeps its current value when featureFlags is
        // absent. adFormats is always overwritten, and becomes null when the configuration has
        // none.
        return configApiClient.fetchAdsConfiguration(request).onSuccess { response ->
           
            // Update isRewardedInterstitialFallbackEnabled from feature flags
            response.adsConfiguration?.featureFlags?.let { featureFlags ->
                isRewardedInterstitialFallbackEnabled = featureFlags.rewardedInterstitialFallbackEnabled
            }
            
            // Extract and store the AdFormats
            adFormats = response.adsConfiguration?.adFormats
            GarsavanLogger.info(TAG, "Fetched ads configuration: $response")
        }.onFailure {
            // On failure, both isRewardedInterstitialFallbackEnabled and adFormats keep whatever
            // values they held before the call.
            GarsavanLogger.error(TAG, "Failed to fetch ads configuration: ${it.message}")
        }
    }

    /**
     * The format is sent by its enum name, and the platform is always "android" with the app store
     * always GooglePlayStore, so the only fields that vary between calls are format, country code
     * and request id.
     */
    private fun createRequest(
        adFormatType: GarsavanAdFormatType,
        mediationCountryCode: String,
        requestId: String,
    ) = ConfigRequest(
        userId = userId,
        deviceInfo = DeviceInfo(
            appStore = AppStoreType.GooglePlayStore,
            timeZone = timeZone.id,
            region = locale.toLanguageTag(),
            platformVersion = version,
        ),
        ads = Ads(
            applovin = ApplovinAd(
                adFormat = adFormatType.name,
                mediationCountryCode = mediationCountryCode,
                platform = "android",
                requestId = requestId,
            ),
        ),
    )

    /**
     * This returns 0.0 for any format that has never had a successful fetch with units. It also
     * returns 0.0 when the latest such fetch omitted the percentage.
     */
    override fun getLowCpmShowPercentage(adFormatType: GarsavanAdFormatType): Float {
        return lowCpmShowPercentageMap[adFormatType] ?: 0.0f
    }
    
    // Expose the adFormats from the ads configuration
    override fun getAdFormats() = adFormats
}
