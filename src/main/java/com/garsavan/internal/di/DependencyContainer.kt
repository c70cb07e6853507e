/*
 * Holds the SDK's shared objects as one process-wide singleton. init builds the analytics chain
 * from the application context and config: events client, storage, sessions, device info, event
 * repository, then analytics. Only when mediation info is given does it also build the ad stack on
 * top. Lazy members are created on first read, while lateinit members exist only once init has
 * run, so init must come before any of them is read. Two coroutine scopes, one for general SDK
 * work and one for ads, are shared by everything built here, and calls to init after the first do
 * nothing.
 */
package com.garsavan.internal.di

import android.app.Activity
import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import com.applovin.sdk.AppLovinSdk
import com.garsavan.GarsavanAnalytics
import com.garsavan.GarsavanInitConfig
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdsInternal
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.GarsavanPrivacySettings
import com.garsavan.ads.internal.GarsavanAdsImpl
import com.garsavan.ads.internal.PrivacySettings
import com.garsavan.ads.internal.adapter.applovin.AdInstanceOperationsImpl
import com.garsavan.ads.internal.adapter.applovin.ApplovinFunctions
import com.garsavan.ads.internal.adapter.applovin.ApplovinInitializer
import com.garsavan.ads.internal.adapter.applovin.FullscreenAdapter
import com.garsavan.ads.internal.adapter.applovin.FullscreenAdapterImpl
import com.garsavan.ads.internal.adapter.applovin.HoldoutLoadingStrategyImpl
import com.garsavan.ads.internal.adapter.applovin.ParallelLoadingStrategyImpl
import com.garsavan.ads.internal.adapter.applovin.SequentialLoadingStrategyImpl
import com.garsavan.ads.internal.service.AdRules
import com.garsavan.ads.internal.service.AdRulesImpl
import com.garsavan.ads.internal.service.FullscreenAdLoader
import com.garsavan.ads.mediation.GarsavanApplovinFunctions
import com.garsavan.internal.AnalyticsImpl
import com.garsavan.internal.ApplicationLifecycleObserver
import com.garsavan.internal.backend.ConfigApiClient
import com.garsavan.internal.backend.EventsApiClient
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.initialization.ProdOrDevEnvironment
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.repository.ConfigRepositoryImpl
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.service.CachedGaidProvider
import com.garsavan.internal.service.DefaultGaidProvider
import com.garsavan.internal.service.DeviceInfoProvider
import com.garsavan.internal.service.SessionManager
import com.garsavan.internal.service.SystemTimeProvider
import com.garsavan.internal.service.TestUserChecker
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.storage.LocalStorage
import com.garsavan.internal.storage.LocalStorageImpl
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

internal object DependencyContainer {
    /**
     * Unlike the other lateinit members, analytics, garsavanAds and applovinFunctions keep a
     * public setter, so code outside init can replace them.
     */
    lateinit var analytics: GarsavanAnalytics

    lateinit var garsavanAds: GarsavanAdsInternal

    lateinit var applovinFunctions: GarsavanApplovinFunctions

    lateinit var context: Context
        private set

    lateinit var baseEndpoint: String
        private set

    /**
     * Both scopes run on the io dispatcher with a SupervisorJob, so one failing child coroutine
     * does not cancel its siblings. sdkScope carries analytics, lifecycle and GAID work, while
     * adsScope carries every ad component.
     */
    val sdkScope: CoroutineScope = CoroutineScope(DispatcherProvider().io + SupervisorJob())

    val adsScope: CoroutineScope = CoroutineScope(DispatcherProvider().io + SupervisorJob())

    val timeProvider: TimeProvider by lazy {
        SystemTimeProvider()
    }

    /**
     * ProcessLifecycleOwner.get() is only called on first access, and it ties the observer to the
     * whole app process rather than to any single Activity.
     */
    val applicationLifecycleObserver: ApplicationLifecycleObserver by lazy {
        ApplicationLifecycleObserver(
            scope = sdkScope,
            lifecycle = ProcessLifecycleOwner.get().lifecycle
        )
    }

    val testUserChecker by lazy {
        TestUserChecker()
    }

    lateinit var eventRepository: EventRepository
        private set

    lateinit var configRepository: ConfigRepository
        private set

    lateinit var eventsApiClient: EventsApiClient
        private set

    lateinit var sessionManager: SessionManager
        private set

    lateinit var storage: LocalStorage
        private set

    lateinit var configApiClient: ConfigApiClient
        private set

    lateinit var deviceInfoProvider: DeviceInfoProvider
        private set

    /**
     * A getter, not a stored value: each read calls AppLovinSdk.getInstance with the stored
     * context, so reading it before init has set context throws.
     */
    val applovinSdk: AppLovinSdk
        get() = AppLovinSdk.getInstance(context)

    /**
     * Built from applovinSdk on first read, so that read must also come after init. The loaders
     * query its countryCode through a lambda each time rather than copying a value during init.
     */
    val applovinInitializer by lazy {
        ApplovinInitializer(applovinSdk = applovinSdk)
    }

    val uniqueIdGenerator by lazy {
        UniqueIdGenerator()
    }

    val privacySettings: GarsavanPrivacySettings by lazy {
        PrivacySettings()
    }

    lateinit var adRules: AdRules
        private set

    lateinit var fullscreenAdapter: FullscreenAdapter
        private set

    lateinit var interstitialAdLoader: FullscreenAdLoader
        private set

    lateinit var rewardedAdLoader: FullscreenAdLoader
        private set

    /**
     * Provider for the currently active `Activity`, queried by the AppLovin functions.
     */
    var currentActivityProvider: (() -> Activity)? = null

    /**
     * Flipped once by getAndSet and never reset. If init throws partway, later calls still return
     * early and the missing fields stay unset.
     */
    private val isInitialized = AtomicBoolean(false)

    /**
     * Together with the flag, the lock makes a concurrent second caller wait until the first init
     * finishes, so it never returns while fields are still being filled.
     */
    @Synchronized
    fun init(context: Context, config: GarsavanInitConfig, mediationInfo: GarsavanMediationInfo?) {
        // The flag is set before any work, so even a recursive call from inside the construction
        // below returns immediately.
        if (isInitialized.getAndSet(true)) return

        // Keeps the application context rather than the one passed in, so this process-wide object
        // does not hold on to a shorter-lived context such as an Activity.
        this@DependencyContainer.context = context.applicationContext
        // The "garsavan.endpoint" system property points the SDK at another backend; without it the
        // endpoint is the production one, derived from appId.
        baseEndpoint = System.getProperty("garsavan.endpoint") ?: ProdOrDevEnvironment.PROD.provide(config.appId)

        // Built first because the event repository depends on it, and it must come after
        // baseEndpoint is resolved, since it reads that value.
        eventsApiClient = EventsApiClient(
            scope = sdkScope,
            apiKey = config.apiKey,
            baseEndpoint = baseEndpoint,
            timeProvider = timeProvider,
            applicationLifecycleObserver = applicationLifecycleObserver
        )
        // Construction order follows the dependencies: storage, then sessionManager, then
        // deviceInfoProvider, then eventRepository, then analytics. Each of these reads the one
        // before it.
        storage = LocalStorageImpl(context = context)
        sessionManager = SessionManager(
            storage = storage,
            timeProvider = timeProvider
        )
        // The GAID lookup goes through a caching wrapper around the default provider, which also
        // runs in sdkScope.
        deviceInfoProvider = DeviceInfoProvider(
            appContext = context,
            sessionManager = sessionManager,
            cachedGaidProvider = CachedGaidProvider(
                delegate = DefaultGaidProvider(context),
                scope = sdkScope
            )
        )
        // The version literal here is repeated in the config repository below, so both places must
        // be changed together.
        eventRepository = EventRepository(
            eventsApiClient = eventsApiClient,
            appId = config.appId,
            timeProvider = timeProvider,
            internalUserId = config.internalUserId,
            sdkVersion = "2.2.2",
            deviceInfoProvider = deviceInfoProvider
        )
        analytics = AnalyticsImpl(
            scope = sdkScope,
            eventRepository = eventRepository
        )

        // The ad stack is built only when mediationInfo is given. Without it, garsavanAds,
        // applovinFunctions, configRepository, adRules, fullscreenAdapter and both loaders stay
        // unset, and reading any of them throws UninitializedPropertyAccessException.
        if (mediationInfo != null) {
            // configApiClient is also set only on this branch, so it stays unset as well when
            // mediationInfo is null.
            configApiClient = ConfigApiClient(
                apiKey = config.apiKey,
                appId = config.appId,
                baseEndpoint = baseEndpoint
            )
            configRepository = ConfigRepositoryImpl(
                configApiClient = configApiClient,
                userId = config.internalUserId,
                version = "2.2.2",
                timeZone = TimeZone.getDefault(),
                locale = Locale.getDefault()
            )
            applovinFunctions = ApplovinFunctions(
                context = context,
                applovinSdk = applovinSdk,
                mediationInfo = mediationInfo,
                activityProvider = {
                    currentActivityProvider?.invoke()
                }
            )

            // The formats lambda reads configRepository on every call, so the rules always see the
            // formats current at that moment rather than those present at init.
            adRules = AdRulesImpl(
                timeProvider = timeProvider,
                adFormatsProvider = { configRepository.getAdFormats() }
            )
            // One instance is shared by the adapter and both loaders. The rewarded-interstitial
            // fallback flag is read from configRepository on every call, not fixed here.
            val adInstanceOperations = AdInstanceOperationsImpl(
                uniqueIdGenerator = uniqueIdGenerator,
                getIsRewardedInterstitialFallbackEnabled = {
                    configRepository.isRewardedInterstitialFallbackEnabled
                }
            )
            // The sequential and parallel strategies get adsScope to launch their work, while the
            // holdout strategy takes no scope.
            fullscreenAdapter = FullscreenAdapterImpl(
                scope = adsScope,
                configRepository = configRepository,
                adInstanceOperations = adInstanceOperations,
                sequentialLoadingStrategy = SequentialLoadingStrategyImpl(
                    scope = adsScope
                ),
                parallelLoadingStrategy = ParallelLoadingStrategyImpl(
                    scope = adsScope
                ),
                holdoutLoadingStrategy = HoldoutLoadingStrategyImpl()
            )

            // The two loaders differ only in adFormatType, INTER here and REWARD below. They share
            // the same adapter, instance operations and id generator, so both formats go through
            // one FullscreenAdapter.
            interstitialAdLoader = FullscreenAdLoader(
                scope = adsScope,
                eventRepository = eventRepository,
                fullscreenAdapter = fullscreenAdapter,
                adInstanceOperations = adInstanceOperations,
                adFormatType = GarsavanAdFormatType.INTER,
                uniqueIdGenerator = uniqueIdGenerator,
                mediatorCountryCodeProvider = { applovinInitializer.countryCode }
            )
            rewardedAdLoader = FullscreenAdLoader(
                scope = adsScope,
                eventRepository = eventRepository,
                fullscreenAdapter = fullscreenAdapter,
                adInstanceOperations = adInstanceOperations,
                adFormatType = GarsavanAdFormatType.REWARD,
                uniqueIdGenerator = uniqueIdGenerator,
                mediatorCountryCodeProvider = { applovinInitializer.countryCode }
            )

            // Assembled last because it takes every ad component built above. The AppLovin
            // functions are passed as the max parameter.
            garsavanAds = GarsavanAdsImpl(
                context = context,
                max = applovinFunctions,
                scope = adsScope,
                eventRepository = eventRepository,
                applovinInitializer = applovinInitializer,
                adRules = adRules,
                fullscreenAdapter = fullscreenAdapter,
                interstitialAdLoader = interstitialAdLoader,
                rewardedAdLoader = rewardedAdLoader,
                uniqueIdGenerator = uniqueIdGenerator,
                configRepository = configRepository,
                mediationInfo = mediationInfo
            )
        }
    }
}
