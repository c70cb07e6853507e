/*
 * Gathers app, device, locale and session details into one EnvironmentAttributes object and caches
 * it until session state changes. get builds the object on first call under a mutex and returns
 * the same instance afterwards. refreshSession and updateActivityTime pass the call to
 * SessionManager and then clear the cache, so the next get rebuilds with current session values.
 */
package com.garsavan.internal.service

import android.app.ActivityManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.telephony.TelephonyManager
import com.garsavan.internal.backend.model.EnvironmentAttributes
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DeviceInfoProvider(
    private val appContext: Context,
    private val sessionManager: SessionManager,
    private val cachedGaidProvider: CachedGaidProvider,
) : AttributesProvider {

    /**
     * Guarded by mutex; null means the next get must rebuild.
     */
    private var cachedAttributes: EnvironmentAttributes? = null
    private val mutex = Mutex()

    /**
     * The check and the build both run inside the lock, so concurrent first callers do not build
     * twice; Mutex is not reentrant, so nothing reached from buildAttributes may call get or
     * invalidate.
     */
    override suspend fun get(): EnvironmentAttributes = mutex.withLock {
        cachedAttributes ?: buildAttributes().also { cachedAttributes = it }
    }

    private suspend fun buildAttributes(): EnvironmentAttributes {
        return EnvironmentAttributes(
            appVersion = getAppVersion(),
            garsavanUnitySdk = "2.2.2",
            platform = ANDROID,
            osVersion = Build.VERSION.RELEASE ?: UNKNOWN,
            buildNumber = Build.ID,
            deviceModel = Build.MODEL,
            deviceManufacturer = Build.MANUFACTURER,
            deviceType = resolveDeviceType(),
            deviceMemory = getTotalMemory(),
            locale = Locale.getDefault().toLanguageTag(),
            localTimezone = TimeZone.getDefault().id,
            country = getCountry(),
            gaid = cachedGaidProvider.getCached()?.lowercase(),
            storeCountry = null,
            sessionCount = sessionManager.getSessionCount(),
            lastSessionLength = sessionManager.getLastSessionLength(),
        )
    }

    private fun getAppVersion(): String {
        return appContext.packageManager
            .getPackageInfo(appContext.packageName, 0)
            .versionName ?: UNKNOWN
    }

    private fun getTotalMemory(): Long {
        val am = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        am.getMemoryInfo(memInfo)
        return memInfo.totalMem
    }

    private fun resolveDeviceType(): String {
        // The mask keeps only the screen size bits and drops the other screenLayout flags.
        val screenSize = appContext.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        // LARGE and XLARGE both give tablet; NORMAL is below LARGE and gives phone.
        val isLargeScreen = screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE
        return if (isLargeScreen) TABLET else PHONE
    }

    private fun getCountry(): String {
        val tm = appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val simCountry = tm.simCountryIso
        // The SIM country is preferred; without a SIM or with a blank value, the default locale's
        // country is used.
        val country = if (!simCountry.isNullOrBlank()) simCountry else Locale.getDefault().country
        return country.lowercase()
    }

    override suspend fun refreshSession() {
        sessionManager.refreshSession()
        // The cache is cleared after the session update so the rebuild reads the new session
        // values.
        invalidate()
    }

    override suspend fun updateActivityTime() {
        sessionManager.updateActivityTime()
        invalidate()
    }

    /**
     * Uses the same lock as get, so clearing never interleaves with a build in progress.
     */
    private suspend fun invalidate() = mutex.withLock { cachedAttributes = null }

    companion object {
        private const val ANDROID = "android"
        private const val PHONE = "phone"
        private const val TABLET = "tablet"
        private const val UNKNOWN = "unknown"
    }
}
