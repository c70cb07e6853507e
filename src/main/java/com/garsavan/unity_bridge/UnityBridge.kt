/*
 * Exposes the SDK to Unity's Android player as one object whose @JvmStatic functions hand their
 * arguments to GarsavanSdk, GarsavanAds, GarsavanLogger or one of two UnityBanners managers.
 * initialize parses the init-config and mediation JSON, points the SDK's activity provider at
 * UnityPlayer.currentActivity and then starts the SDK. None of the other functions here check that
 * initialize has run. Banner and MREC calls share state only through their lazily built managers,
 * and each manager is bound to the activity current when it is first used. String local extra
 * parameters for banners and MRECs become org.json values before they reach a manager.
 */
package com.garsavan.unity_bridge

import com.applovin.sdk.AppLovinSdkConfiguration
import com.garsavan.GarsavanInitCallback
import com.garsavan.GarsavanInitConfig
import com.garsavan.GarsavanSdk
import com.garsavan.ads.GarsavanAds
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.mediation.GarsavanApplovinFunctions
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.util.GarsavanLogger
import com.garsavan.unity_bridge.internal.UnityBanners
import com.unity3d.player.UnityPlayer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

@Suppress("unused")
object UnityBridge {

    /**
     * Resolved on first access and cached. Later reads return that same instance, even though the
     * methods below call GarsavanSdk.ads.max afresh each time.
     */
    object Mediation {
        @JvmStatic
        val max: GarsavanApplovinFunctions by lazy {
            GarsavanSdk.ads.max
        }
    }

    private const val TAG = "UnityBridge"

    /**
     * A getter rather than a stored value, so each use reads UnityPlayer.currentActivity at that
     * moment.
     */
    private val activity
        get() = UnityPlayer.currentActivity

    /**
     * Unlike activity above, the lazy managers capture the activity once, on the first call that
     * touches them, and keep it for later calls. The flag selects the kind: false here for
     * banners, true below for MRECs, each kind with its own instance.
     */
    private val bannerManager by lazy {
        UnityBanners(activity, false)
    }

    private val mrecManager by lazy {
        UnityBanners(activity, true)
    }

    // --- SDK Core ---

    @JvmStatic
    @Synchronized
    fun initialize(initConfigJson: String, mediationInfoJson: String?, callback: GarsavanInitCallback) {
        // parseInitConfig throws on an empty string or a missing apiKey or appId. This happens
        // before the log line, the provider assignment and GarsavanSdk.initialize, so a bad config
        // reaches none of them.
        val initConfig = parseInitConfig(initConfigJson)
        // A null or empty mediationInfoJson gives null, and so does JSON lacking mediationType or
        // key, or giving either as JSON null. The SDK then starts without mediation, which is what
        // the log reports as analytics-only.
        val mediationInfo = mediationInfoJson?.let { parseMediationInfo(it) }

        GarsavanLogger.info(
            TAG,
            "initialize: ${initConfig.apiKey} / ${initConfig.appId} (analytics-only: ${mediationInfo == null})",
        )

        // This is a lambda, so the SDK reads UnityPlayer.currentActivity each time it asks, not
        // the activity present at init. It is set before GarsavanSdk.initialize so it is already in
        // place while initialization runs.
        DependencyContainer.currentActivityProvider = { activity }
        // Only the application context is passed here. During this call the activity reaches the
        // SDK only through the provider set just above.
        GarsavanSdk.initialize(activity.applicationContext, initConfig, mediationInfo, callback)
    }

    // --- Advanced Ads: Banners ---

    @JvmStatic
    @Synchronized
    fun createBannerWithPosition(adUnitId: String, position: String, callback: GarsavanAdsAdViewCallback) {
        // Position-based and coordinate-based creation, in the next method, go to the same manager
        // through different createAdView overloads.
        val adViewPosition = UnityBanners.AdViewPosition.fromString(position)
        bannerManager.createAdView(adUnitId, adViewPosition, callback)
    }

    @JvmStatic
    @Synchronized
    fun createBannerWithCoords(adUnitId: String, xCoordinate: Double, yCoordinate: Double, callback: GarsavanAdsAdViewCallback) {
        bannerManager.createAdView(adUnitId, xCoordinate, yCoordinate, callback)
    }

    @JvmStatic
    @Synchronized
    fun showBanner(adUnitId: String) {
        bannerManager.show(adUnitId)
    }

    @JvmStatic
    @Synchronized
    fun hideBanner(adUnitId: String) {
        bannerManager.hide(adUnitId)
    }

    @JvmStatic
    @Synchronized
    fun loadBanner(adUnitId: String) {
        bannerManager.load(adUnitId)
    }

    @JvmStatic
    @Synchronized
    fun startBannerAutoRefresh(adUnitId: String) {
        bannerManager.startAutoRefresh(adUnitId)
    }

    @JvmStatic
    @Synchronized
    fun stopBannerAutoRefresh(adUnitId: String) {
        bannerManager.stopAutoRefresh(adUnitId)
    }

    @JvmStatic
    @Synchronized
    fun destroyBanner(adUnitId: String) {
        bannerManager.destroy(adUnitId)
    }

    @JvmStatic
    @Synchronized
    fun setBannerWidth(adUnitId: String, widthDp: Float) {
        bannerManager.setWidth(adUnitId, widthDp)
    }

    /**
     * This is not tied to an ad unit, yet it still goes through bannerManager. If it is the first
     * banner call, it is what builds the manager and fixes its activity.
     */
    @JvmStatic
    @Synchronized
    fun getAdaptiveBannerHeight(widthDp: Double): Double = bannerManager.getAdaptiveBannerHeight(widthDp)

    @JvmStatic
    @Synchronized
    fun setBannerBackgroundColor(adUnitId: String, hexColorCode: String) {
        bannerManager.setBackgroundColor(adUnitId, hexColorCode)
    }

    @JvmStatic
    @Synchronized
    fun setBannerPlacement(adUnitId: String, placement: String?) {
        bannerManager.setPlacement(adUnitId, placement)
    }

    @JvmStatic
    @Synchronized
    fun setBannerExtraParameter(adUnitId: String, key: String, value: String?) {
        bannerManager.setExtraParameterForKey(adUnitId, key, value)
    }

    @JvmStatic
    @Synchronized
    fun setBannerLocalExtraParameter(adUnitId: String, key: String, value: Any?) {
        // value goes through parseJsonIfString first. A String "{\"a\":1}" arrives as a
        // JSONObject, "true" as a Boolean, and "" or "null" as null. A malformed "{" also becomes
        // null, and a value that is not a String passes through as it is.
        bannerManager.setLocalExtraParameterForKey(adUnitId, key, value.parseJsonIfString())
    }

    @JvmStatic
    @Synchronized
    fun setBannerCustomData(adUnitId: String, value: String?) {
        bannerManager.setCustomData(adUnitId, value)
    }

    // --- Advanced Ads: MRECs ---

    @JvmStatic
    @Synchronized
    fun createMrecWithPosition(adUnitId: String, position: String, callback: GarsavanAdsAdViewCallback) {
        // Same position parsing as for banners, but the result goes to the separate MREC manager.
        val adViewPosition = UnityBanners.AdViewPosition.fromString(position)
        mrecManager.createAdView(adUnitId, adViewPosition, callback)
    }

    @JvmStatic
    @Synchronized
    fun createMrecWithCoords(adUnitId: String, xCoordinate: Double, yCoordinate: Double, callback: GarsavanAdsAdViewCallback) {
        mrecManager.createAdView(adUnitId, xCoordinate, yCoordinate, callback)
    }

    @JvmStatic
    @Synchronized
    fun showMrec(adUnitId: String) {
        mrecManager.show(adUnitId)
    }

    @JvmStatic
    @Synchronized
    fun hideMrec(adUnitId: String) {
        mrecManager.hide(adUnitId)
    }

    @JvmStatic
    @Synchronized
    fun loadMrec(adUnitId: String) {
        mrecManager.load(adUnitId)
    }

    @JvmStatic
    @Synchronized
    fun startMrecAutoRefresh(adUnitId: String) {
        mrecManager.startAutoRefresh(adUnitId)
    }

    @JvmStatic
    @Synchronized
    fun stopMrecAutoRefresh(adUnitId: String) {
        mrecManager.stopAutoRefresh(adUnitId)
    }

    @JvmStatic
    @Synchronized
    fun destroyMrec(adUnitId: String) {
        mrecManager.destroy(adUnitId)
    }

    @JvmStatic
    @Synchronized
    fun setMrecPlacement(adUnitId: String, placement: String?) {
        mrecManager.setPlacement(adUnitId, placement)
    }

    @JvmStatic
    @Synchronized
    fun setMrecExtraParameter(adUnitId: String, key: String, value: String?) {
        mrecManager.setExtraParameterForKey(adUnitId, key, value)
    }

    @JvmStatic
    @Synchronized
    fun setMrecLocalExtraParameter(adUnitId: String, key: String, value: Any?) {
        // Same conversion as setBannerLocalExtraParameter, so MREC local extras also receive
        // org.json values rather than raw JSON text.
        mrecManager.setLocalExtraParameterForKey(adUnitId, key, value.parseJsonIfString())
    }

    @JvmStatic
    @Synchronized
    fun setMrecCustomData(adUnitId: String, value: String?) {
        mrecManager.setCustomData(adUnitId, value)
    }

    // --- Analytics ---

    @JvmStatic
    @Synchronized
    fun logPurchaseEvent(
        productId: String,
        currencyCode: String,
        totalAmount: Double,
        status: String,
        errorCode: String?,
        referenceId: String?,
        customPayloadJson: String?,
    ) {
        GarsavanSdk.analytics.logPurchaseEvent(
            productId, currencyCode, totalAmount, status, errorCode, referenceId, customPayloadJson,
        )
    }

    @JvmStatic
    @Synchronized
    fun logSessionStartEvent(customPayloadJson: String?) {
        GarsavanSdk.analytics.logSessionStartEvent(customPayloadJson)
    }

    @JvmStatic
    @Synchronized
    fun logInstallEvent(customPayloadJson: String?) {
        GarsavanSdk.analytics.logInstallEvent(customPayloadJson)
    }

    @JvmStatic
    @Synchronized
    fun logImpressionEvent(
        value: Double,
        type: String,
        mediator: String,
        source: String,
        placement: String?,
        customPayloadJson: String?,
    ) {
        GarsavanSdk.analytics.logImpressionEvent(value, type, mediator, source, placement, customPayloadJson)
    }

    @JvmStatic
    @Synchronized
    fun logCustomEvent(eventType: String, customPayloadJson: String?) {
        GarsavanSdk.analytics.logCustomEvent(eventType, customPayloadJson)
    }

    @JvmStatic
    @Synchronized
    fun logFullStateUpdateEvent(userStateAttributesJson: String) {
        GarsavanSdk.analytics.logFullStateUpdateEvent(userStateAttributesJson)
    }

    @JvmStatic
    @Synchronized
    fun logPartialStateUpdateEvent(userStateAttributesJson: String) {
        GarsavanSdk.analytics.logPartialStateUpdateEvent(userStateAttributesJson)
    }

    // --- Fullscreen Ads ---

    @JvmStatic
    fun showInterstitial(
        adUnitId: String,
        placementId: String?,
        customData: String?,
        callback: GarsavanAdsShowCallback,
    ) {
        // Not @Synchronized, unlike the loads, so a show can start while another bridge call holds
        // the lock. The activity passed is whichever one is current at the moment of the call.
        GarsavanSdk.ads.showInterstitial(activity, adUnitId, placementId, customData, callback)
    }

    @JvmStatic
    fun showRewarded(
        adUnitId: String,
        placementId: String?,
        customData: String?,
        callback: GarsavanAdsShowCallback,
    ) {
        GarsavanSdk.ads.showRewarded(activity, adUnitId, placementId, customData, callback)
    }

    @JvmStatic
    @Synchronized
    fun loadInterstitial(adUnitId: String, callback: GarsavanAdsLoadCallback) {
        GarsavanSdk.ads.loadInterstitial(adUnitId, callback)
    }

    @JvmStatic
    @Synchronized
    fun loadRewarded(adUnitId: String, callback: GarsavanAdsLoadCallback) {
        GarsavanSdk.ads.loadRewarded(adUnitId, callback)
    }

    /**
     * Also unsynchronized, so a readiness check does not wait behind a load or any other locked
     * call.
     */
    @JvmStatic
    fun isInterstitialReady(adUnitId: String): Boolean =
        GarsavanSdk.ads.isInterstitialReady(adUnitId)

    @JvmStatic
    fun isRewardedReady(adUnitId: String): Boolean =
        GarsavanSdk.ads.isRewardedReady(adUnitId)

    // --- Privacy Settings (singleton) ---

    @JvmStatic
    fun setLogEnabled(enabled: Boolean) {
        GarsavanLogger.setEnableLogs(enabled)
    }

    @JvmStatic
    fun setHasUserConsent(isConsent: Boolean) {
        // Takes the current activity at call time. The call goes to the privacy settings singleton
        // on GarsavanAds rather than through GarsavanSdk.ads.
        GarsavanAds.privacySettings.setHasUserConsent(isConsent, activity)
    }

    @JvmStatic
    fun setDoNotSell(isDoNotSell: Boolean) {
        // Like setHasUserConsent, this goes to the GarsavanAds privacy singleton and passes the
        // activity current at call time.
        GarsavanAds.privacySettings.setDoNotSell(isDoNotSell, activity)
    }

    // --- Fullscreen Extra Parameters ---

    @JvmStatic
    @Synchronized
    fun setInterstitialExtraParameter(adUnitId: String, key: String, value: String?) {
        GarsavanSdk.ads.setInterstitialExtraParameter(adUnitId, key, value)
    }

    @JvmStatic
    @Synchronized
    fun setInterstitialLocalExtraParameter(adUnitId: String, key: String, value: Any?) {
        // Unlike the banner and MREC versions, value is passed as received with no
        // parseJsonIfString, so a JSON string here stays a String.
        GarsavanSdk.ads.setInterstitialLocalExtraParameter(adUnitId, key, value)
    }

    @JvmStatic
    @Synchronized
    fun setRewardedAdExtraParameter(adUnitId: String, key: String, value: String?) {
        GarsavanSdk.ads.setRewardedAdExtraParameter(adUnitId, key, value)
    }

    @JvmStatic
    @Synchronized
    fun setRewardedAdLocalExtraParameter(adUnitId: String, key: String, value: Any?) {
        GarsavanSdk.ads.setRewardedAdLocalExtraParameter(adUnitId, key, value)
    }

    // --- MAX Mediation Provider ---

    @JvmStatic
    @Synchronized
    fun setExtraParameter(key: String, value: String?) {
        // Not tied to an ad unit id. The key and value go to the MAX functions object for the
        // whole SDK rather than to one ad.
        GarsavanSdk.ads.max.setExtraParameter(key, value)
    }

    @JvmStatic
    @Synchronized
    fun showCmpForExistingUser() {
        GarsavanSdk.ads.max.showCmpForExistingUser()
    }

    @JvmStatic
    @Synchronized
    fun showMediationDebugger() {
        GarsavanSdk.ads.max.showMediationDebugger()
    }

    @JvmStatic
    @Synchronized
    fun isTablet(): Boolean = GarsavanSdk.ads.max.isTablet()

    @JvmStatic
    @Synchronized
    fun setMuted(value: Boolean) {
        GarsavanSdk.ads.max.isMuted = value
    }

    @JvmStatic
    @Synchronized
    fun isMuted(): Boolean = GarsavanSdk.ads.max.isMuted

    @JvmStatic
    @Synchronized
    fun isSuccessfullyInitialized(): Boolean = GarsavanSdk.ads.max.isSuccessfullyInitialized

    @JvmStatic
    @Synchronized
    fun getCountryCode(): String = GarsavanSdk.ads.max.getCountryCode()

    @JvmStatic
    @Synchronized
    fun getConsentDialogState(): AppLovinSdkConfiguration.ConsentDialogState =
        GarsavanSdk.ads.max.getConsentDialogState()

    // --- JSON parsing helpers ---

    private fun parseInitConfig(json: String): GarsavanInitConfig {
        // Only the empty string is rejected here. Whitespace or other non-object JSON reaches the
        // parser and fails there, or at jsonObject. A JSON null counts as absent: userId is
        // optional and stays null, while apiKey and appId are required.
        require(json.isNotEmpty()) { "initConfigJson cannot be empty" }
        // jsonObject throws when the top level is not an object; for example, "[1]" or "\"x\""
        // fail here. A number is still accepted as a field: {"apiKey":123,"appId":"a"} gives the
        // apiKey "123".
        val obj = Json.parseToJsonElement(json).jsonObject
        // For {"apiKey":"k","appId":"a"}, this yields a config with userId null. For
        // {"apiKey":"k"}, error throws IllegalStateException with the appId message. A field
        // holding an object or array makes jsonPrimitive throw.
        return GarsavanInitConfig(
            apiKey = obj["apiKey"]?.jsonPrimitive?.contentOrNull ?: error("apiKey is required in initConfigJson"),
            appId = obj["appId"]?.jsonPrimitive?.contentOrNull ?: error("appId is required in initConfigJson"),
            userId = obj["userId"]?.jsonPrimitive?.contentOrNull,
        )
    }

    /**
     * Returns null instead of throwing only for an empty string or a missing mediationType or key.
     * Malformed JSON, a top level that is not an object, or an unknown type name still throws.
     */
    private fun parseMediationInfo(json: String): GarsavanMediationInfo? {
        if (json.isEmpty()) return null
        val obj = Json.parseToJsonElement(json).jsonObject
        // valueOf needs the exact, case-sensitive enum constant name and throws
        // IllegalArgumentException otherwise, so a wrong-case type aborts the whole initialize
        // call rather than falling back to analytics-only.
        val type = obj["mediationType"]?.jsonPrimitive?.contentOrNull
            ?.let { GarsavanMediationInfo.GarsavanMediationType.valueOf(it) } ?: return null
        val key = obj["key"]?.jsonPrimitive?.contentOrNull ?: return null
        // Each extra must be a primitive, and a nested object or array makes jsonPrimitive throw.
        // A JSON null value becomes the text "null", not a missing entry, so {"x":null} maps x to
        // "null".
        val extra = obj["extraInformation"]?.jsonObject?.mapValues {
            it.value.jsonPrimitive.content
        } ?: emptyMap()

        return GarsavanMediationInfo(
            mediationType = type,
            key = key,
            extraInformation = extra,
        )
    }

    // Parses string values as JSON into org.json values; blank strings, JSON null
    // and malformed JSON become null, non-string values are returned unchanged.
    private fun Any?.parseJsonIfString(): Any? {
        if (this !is String) return this
        val trimmed = this.trim()
        if (trimmed.isEmpty()) return null
        return try {
            // nextValue reads only the first value in the text, so anything after it is not
            // checked. A JSON number comes back as an org.json number type rather than as text.
            when (val parsed = JSONTokener(trimmed).nextValue()) {
                // org.json uses the JSONObject.NULL sentinel for a literal null. Mapping it to
                // Kotlin null means the managers never receive that sentinel object.
                JSONObject.NULL -> null
                else -> parsed
            }
        } catch (_: JSONException) {
            // A parse failure is swallowed here, so the parameter is set to null rather than the
            // call failing.
            null
        }
    }
}
