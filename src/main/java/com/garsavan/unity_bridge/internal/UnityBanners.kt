package com.garsavan.unity_bridge.internal

import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.applovin.mediation.MaxAdFormat
import com.applovin.sdk.AppLovinSdkUtils
import com.garsavan.GarsavanSdk
import com.garsavan.ads.GarsavanAdView
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.internal.util.GarsavanLogger
import java.util.Collections

/**
 * One instance manages one format, either banners or MRECs. All of its ad views share a single
 * full-screen container laid over the activity content. Ad views are keyed by ad unit ID, and the
 * auto-refresh opt-out set outlives the views, being cleared only by startAutoRefresh or destroy.
 */
internal class UnityBanners(private val activity: Activity, private val isMrec: Boolean) {
    /**
     * Predefined positions for banners and MRECs on the screen.
     */
    enum class AdViewPosition {
        TopLeft,
        TopCenter,
        TopRight,
        CenterLeft,
        Centered,
        CenterRight,
        BottomLeft,
        BottomCenter,
        BottomRight,
        ;

        companion object {
            fun fromString(value: String): AdViewPosition {
                // The match is exact and case-sensitive against the constant names, for example
                // "BottomCenter". Any other string throws instead of falling back to a default.
                return AdViewPosition.entries.find { it.name == value }
                    ?: throw IllegalStateException("Invalid AdViewPosition: $value")
            }
        }
    }

    // --- Member Variables ---
    private val adFormatName: String = if (isMrec) "MREC" else "BANNER"

    /** Container view for all ad views of this type (banner or MREC). */
    private val rootView: FrameLayout by lazy {
        // The container starts hidden and non-clickable, so while it is empty it neither shows nor
        // consumes touches over the app's content.
        FrameLayout(activity).apply {
            visibility = View.GONE
            isClickable = false
        }
    }

    /** Map storing the ad view instances, keyed by their ad unit ID. */
    private val adsMap: MutableMap<String, GarsavanAdView> = Collections.synchronizedMap(mutableMapOf())

    /** Set of ad unit IDs for which auto-refresh is explicitly disabled. */
    private val disabledAutoRefreshAdUnitIds: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    // --- Initializer ---
    init {
        // Add the container view to the activity's content view on the UI thread
        activity.runOnUiThread {
            // Both dimensions are MATCH_PARENT (-1), so the gravity and margins of the ad views
            // are relative to the whole content area.
            activity.addContentView(rootView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        }
    }

    // --- Public Methods ---

    /**
     * Creates and loads an ad view (banner or MREC) at a predefined position.
     *
     * @param adUnitId The ad unit ID for the ad view.
     * @param position The predefined [AdViewPosition] to place the ad.
     */
    fun createAdView(adUnitId: String, position: AdViewPosition, callback: GarsavanAdsAdViewCallback) {
        val adView = retrieveOrCreateAdView(adUnitId, callback)
        GarsavanLogger.info("UnityBanners", "createAdView called with position: $position")
        adView.load()
        // A stopAutoRefresh call made before the view existed takes effect here, right after the
        // first load.
        if (disabledAutoRefreshAdUnitIds.contains(adUnitId)) {
            adView.stopAutoRefresh()
        }
        activity.runOnUiThread {
            // Ensure only one ad view is shown at a time for this type
            rootView.removeAllViews()
            rootView.visibility = View.VISIBLE
            rootView.addView(adView, createLayoutParams(position))
        }
    }

    /**
     * Creates and loads an ad view (banner or MREC) at specific screen coordinates.
     *
     * @param adUnitId The ad unit ID for the ad view.
     * @param xCoordinate The x-coordinate (in Density-independent Pixels - DP)
     * for the top-left corner of the ad view.
     * @param yCoordinate The y-coordinate (in Density-independent Pixels - DP)
     * for the top-left corner of the ad view.
     */
    fun createAdView(adUnitId: String, xCoordinate: Double, yCoordinate: Double, callback: GarsavanAdsAdViewCallback) {
        val adView = retrieveOrCreateAdView(adUnitId, callback)
        GarsavanLogger.info("UnityBanners", "createAdView called with coordinates: x=$xCoordinate, y=$yCoordinate")
        adView.load()
        if (disabledAutoRefreshAdUnitIds.contains(adUnitId)) {
            adView.stopAutoRefresh()
        }
        activity.runOnUiThread {
            // Ensure only one ad view is shown at a time for this type
            rootView.removeAllViews()
            rootView.visibility = View.VISIBLE
            rootView.addView(adView, createLayoutParams(xCoordinate, yCoordinate))
        }
    }

    /**
     * Shows a previously created and loaded ad view.
     *
     * @param adUnitId The ad unit ID of the ad view to show.
     */
    fun show(adUnitId: String) {
        // Lookup happens on the UI thread after posting, so a view created just before this call
        // is found. Only the ad view's own visibility changes, not the container's.
        activity.runOnUiThread {
            val adView = adsMap[adUnitId]
            if (adView != null) {
                adView.visibility = View.VISIBLE
                // hide() stops refresh without recording an opt-out, so showing again resumes
                // refresh unless stopAutoRefresh was called.
                if (!disabledAutoRefreshAdUnitIds.contains(adUnitId)) {
                    // Start auto-refresh unless explicitly disabled
                    adView.startAutoRefresh()
                }
            } else {
                GarsavanLogger.warn("UnityBanners", "Show called but $adFormatName not found for adUnitId: $adUnitId")
            }
        }
    }

    /**
     * Hides a currently visible ad view without destroying it.
     *
     * @param adUnitId The ad unit ID of the ad view to hide.
     */
    fun hide(adUnitId: String) {
        activity.runOnUiThread {
            val adView = adsMap[adUnitId]
            if (adView != null) {
                adView.visibility = View.GONE
                adView.stopAutoRefresh() // Stop refresh when hidden
            } else {
                GarsavanLogger.warn("UnityBanners", "Hide called but $adFormatName not found for adUnitId: $adUnitId")
            }
        }
    }

    /**
     * Manually loads a new ad for the specified ad unit ID.
     * Only works if auto-refresh is disabled for the ad unit.
     *
     * @param adUnitId The ad unit ID to load the ad for.
     */
    fun load(adUnitId: String) {
        val adView = adsMap[adUnitId]
        if (adView == null) {
            GarsavanLogger.warn("UnityBanners", "load called but $adFormatName not found for adUnitId: $adUnitId")
            return
        }
        // Manual loading happens only after stopAutoRefresh(adUnitId). Otherwise the call just
        // logs a warning.
        if (disabledAutoRefreshAdUnitIds.contains(adUnitId)) {
            adView.load()
        } else {
            // Auto-refresh is enabled, so manual loading is refused
            val isVisible = adView.visibility != View.GONE
            if (!isVisible) {
                GarsavanLogger.warn("UnityBanners", "Auto-refresh will resume when the ad is shown. You should only call load() if you explicitly pause auto-refresh.")
            } else {
                GarsavanLogger.warn("UnityBanners", "You must stop auto-refresh if you want to manually load ads.")
            }
        }
    }

    /**
     * Enables and starts the auto-refresh cycle for an ad view.
     *
     * @param adUnitId The ad unit ID of the ad view to start auto-refreshing.
     */
    fun startAutoRefresh(adUnitId: String) {
        // Clearing the opt-out with no view present means a later createAdView leaves refresh
        // running.
        disabledAutoRefreshAdUnitIds.remove(adUnitId)
        val adView = adsMap[adUnitId]
        if (adView != null) {
            adView.startAutoRefresh()
        } else {
            GarsavanLogger.warn("UnityBanners", "startAutoRefresh called but $adFormatName not found for adUnitId: $adUnitId")
        }
    }

    /**
     * Disables and stops the auto-refresh cycle for an ad view.
     *
     * @param adUnitId The ad unit ID of the ad view to stop auto-refreshing.
     */
    fun stopAutoRefresh(adUnitId: String) {
        // The opt-out is recorded even when no view exists yet, so a later createAdView honours
        // it.
        disabledAutoRefreshAdUnitIds.add(adUnitId)
        val adView = adsMap[adUnitId]
        if (adView != null) {
            adView.stopAutoRefresh()
        } else {
            GarsavanLogger.warn("UnityBanners", "stopAutoRefresh called but $adFormatName not found for adUnitId: $adUnitId")
        }
    }

    /**
     * Sets a placement identifier on an ad view.
     *
     * @param adUnitId The ad unit ID of the ad view to set the placement for.
     * @param placement The placement identifier string.
     */
    fun setPlacement(adUnitId: String, placement: String?) {
        val adView = adsMap[adUnitId]
        if (adView != null) {
            adView.setPlacement(placement)
        } else {
            GarsavanLogger.warn("UnityBanners", "setPlacement called but $adFormatName not found for adUnitId: $adUnitId")
        }
    }

    /**
     * Sets an extra parameter key-value pair on an ad view.
     *
     * @param adUnitId The ad unit ID of the ad view.
     * @param key The parameter key.
     * @param value The parameter value.
     */
    fun setExtraParameterForKey(adUnitId: String, key: String, value: String?) {
        val adView = adsMap[adUnitId]
        if (adView != null) {
            adView.setExtraParameterForKey(key, value)
        } else {
            GarsavanLogger.warn("UnityBanners", "setExtraParameterForKey called but $adFormatName not found for adUnitId: $adUnitId")
        }
    }

    /**
     * Sets a local extra parameter on an ad view.
     *
     * @param adUnitId The ad unit ID of the ad view.
     * @param key The parameter key.
     * @param value The parameter value.
     */
    fun setLocalExtraParameterForKey(adUnitId: String, key: String, value: Any?) {
        val adView = adsMap[adUnitId]
        if (adView != null) {
            adView.setLocalExtraParameterForKey(key, value)
        } else {
            GarsavanLogger.warn("UnityBanners", "setLocalExtraParameterForKey called but $adFormatName not found for adUnitId: $adUnitId")
        }
    }

    /**
     * Sets optional custom data on an ad view.
     *
     * @param adUnitId The ad unit ID of the ad view.
     * @param value The custom data string.
     */
    fun setCustomData(adUnitId: String, value: String?) {
        val adView = adsMap[adUnitId]
        if (adView != null) {
            adView.setCustomData(value)
        } else {
            GarsavanLogger.warn("UnityBanners", "setCustomData called but $adFormatName not found for adUnitId: $adUnitId")
        }
    }

    /**
     * Destroys an ad view associated with the given ad unit ID.
     * Removes the view from the hierarchy and destroys it.
     *
     * @param adUnitId The ad unit ID of the ad view to destroy.
     */
    fun destroy(adUnitId: String) {
        activity.runOnUiThread {
            // Clearing the opt-out means a view recreated for this ad unit starts with
            // auto-refresh enabled.
            disabledAutoRefreshAdUnitIds.remove(adUnitId)
            adsMap.remove(adUnitId)?.let { adView ->
                rootView.removeView(adView)
                // If no views remain in the root layout, hide the root layout
                if (rootView.childCount == 0) {
                    rootView.visibility = View.GONE
                }
                adView.destroy() // Clean up the ad view itself
            }
        }
    }

    /**
     * Sets the width for an existing ad view, overriding its default adaptive width.
     * Only supported for Banner ads.
     *
     * @param adUnitId The ad unit ID of the banner view to resize.
     * @param widthDp The desired width in Density-independent Pixels (DP).
     */
    fun setWidth(adUnitId: String, widthDp: Float) {
        if (isMrec) {
            GarsavanLogger.warn("UnityBanners", "setWidth is only supported for banner ads")
            return
        }
        val adView = adsMap[adUnitId]
        if (adView == null) {
            GarsavanLogger.warn("UnityBanners", "setWidth called but $adFormatName not found for adUnitId: $adUnitId")
            return
        }
        // Only width is validated here. The fraction is dropped by toInt, so 320.7 becomes 320 dp.
        if (widthDp <= 0) {
            GarsavanLogger.info("UnityBanners", "setWidth called with non-positive width ($widthDp) for adUnitId: $adUnitId, ignoring")
            return
        }

        activity.runOnUiThread {
            // The params are null if the view was never placed; the height then wraps the content.
            // Existing params keep the height chosen at placement.
            val params = adView.layoutParams as? FrameLayout.LayoutParams
            val widthPx = AppLovinSdkUtils.dpToPx(activity, widthDp.toInt())
            if (params == null) {
                adView.layoutParams = FrameLayout.LayoutParams(widthPx, FrameLayout.LayoutParams.WRAP_CONTENT)
            } else {
                params.width = widthPx
                // The params are assigned again because changing the width field alone does not
                // request a new layout.
                adView.layoutParams = params
            }
            GarsavanLogger.info("UnityBanners", "Override banner width for adUnitId: $adUnitId to ${widthDp.toInt()}dp")
        }
    }

    /**
     * Gets the adaptive height for a banner ad given a specific width.
     * Only supported for Banner ads.
     *
     * @param widthDp The width in Density-independent Pixels (DP).
     * @return The calculated adaptive height in DP, or 0 if it's not a banner or the width is not positive.
     */
    fun getAdaptiveBannerHeight(widthDp: Double): Double {
        if (isMrec) {
            GarsavanLogger.warn("UnityBanners", "getAdaptiveBannerHeight is only supported for banner ads")
            return 0.0
        }
        if (widthDp <= 0) {
            GarsavanLogger.warn("UnityBanners", "getAdaptiveBannerHeight called with non-positive width ($widthDp), returning 0")
            return 0.0
        }
        // AppLovin's MaxAdFormat.BANNER.getAdaptiveSize(int, Context) returns size in DP
        return MaxAdFormat.BANNER.getAdaptiveSize(widthDp.toInt(), activity).height.toDouble()
    }

    /**
     * Sets the background color of an ad view using a hex color code.
     * e.g. banner.setBackgroundColor("#FF0000"); // red
     * Only supported for Banner ads.
     *
     * @param adUnitId The ad unit ID of the banner view to modify.
     * @param hexColorCode The background color specified as a hex string (e.g., "#RRGGBB").
     */
    fun setBackgroundColor(adUnitId: String, hexColorCode: String) {
        if (isMrec) {
            GarsavanLogger.warn("UnityBanners", "setBackgroundColor is only supported for banner ads")
            return
        }
        val adView = adsMap[adUnitId]
        if (adView == null) {
            GarsavanLogger.warn("UnityBanners", "setBackgroundColor called but $adFormatName not found for adUnitId: $adUnitId")
            return
        }

        // Parsing happens on the calling thread, so a bad code returns before anything is posted.
        // Color.parseColor accepts "#RRGGBB" and "#AARRGGBB"; anything it rejects is logged and
        // ignored.
        val backgroundColor = try {
            Color.parseColor(hexColorCode)
        } catch (e: IllegalArgumentException) {
            GarsavanLogger.error("UnityBanners", "Invalid hex color code for $adFormatName: $hexColorCode", e, false)
            return
        }

        activity.runOnUiThread {
            adView.setBackgroundColor(backgroundColor)
        }
    }

    // --- Private Helpers ---

    /**
     * Retrieves an existing ad view for the given ad unit ID or creates a new one.
     * Sets the listener and default background transparency for new views.
     *
     * @param adUnitId The ad unit ID.
     * @return The existing or newly created [GarsavanAdView].
     */
    private fun retrieveOrCreateAdView(adUnitId: String, callback: GarsavanAdsAdViewCallback): GarsavanAdView {
        // An existing view is returned unchanged, so the callback passed for an ad unit that
        // already has a view is ignored. Only new views get the listener, a transparent background
        // and a map entry.
        return adsMap[adUnitId] ?: (
            if (isMrec) {
                GarsavanSdk.ads.createMrecAdView(adUnitId)
            } else {
                GarsavanSdk.ads.createBannerAdView(adUnitId)
            }
        ).apply {
            setListener(callback)
            setBackgroundColor(Color.TRANSPARENT)
            adsMap[adUnitId] = this
        }
    }

    /**
     * Creates [FrameLayout.LayoutParams] for placing an ad view at a predefined position.
     *
     * @param position The desired [AdViewPosition].
     * @return The calculated [FrameLayout.LayoutParams].
     */
    private fun createLayoutParams(position: AdViewPosition): FrameLayout.LayoutParams {
        // The size is fixed when the view is placed. A banner takes the full visible width, so
        // left, centre and right give the same horizontal result; only the vertical part differs.
        // Horizontal alignment matters for MRECs.
        val (adWidthDp, adHeightDp) = getAdSizeDp()
        GarsavanLogger.info("UnityBanners", "$adFormatName size: ${adWidthDp}x$adHeightDp dp")

        val adWidthPx = AppLovinSdkUtils.dpToPx(activity, adWidthDp)
        val adHeightPx = AppLovinSdkUtils.dpToPx(activity, adHeightDp)

        return FrameLayout.LayoutParams(adWidthPx, adHeightPx).apply {
            gravity = when (position) {
                AdViewPosition.TopLeft -> Gravity.TOP or Gravity.START
                AdViewPosition.TopCenter -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
                AdViewPosition.TopRight -> Gravity.TOP or Gravity.END
                AdViewPosition.CenterLeft -> Gravity.CENTER_VERTICAL or Gravity.START
                AdViewPosition.Centered -> Gravity.CENTER
                AdViewPosition.CenterRight -> Gravity.CENTER_VERTICAL or Gravity.END
                AdViewPosition.BottomLeft -> Gravity.BOTTOM or Gravity.START
                AdViewPosition.BottomCenter -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                AdViewPosition.BottomRight -> Gravity.BOTTOM or Gravity.END
            }
        }
    }

    /**
     * Creates [FrameLayout.LayoutParams] for placing an ad view at specific coordinates.
     *
     * @param xCoordinate The x-coordinate in DP for the top-left corner.
     * @param yCoordinate The y-coordinate in DP for the top-left corner.
     * @return The calculated [FrameLayout.LayoutParams].
     */
    private fun createLayoutParams(xCoordinate: Double, yCoordinate: Double): FrameLayout.LayoutParams {
        val (adWidthDp, adHeightDp) = getAdSizeDp()

        val adWidthPx = AppLovinSdkUtils.dpToPx(activity, adWidthDp)
        val adHeightPx = AppLovinSdkUtils.dpToPx(activity, adHeightDp)
        // Coordinates are truncated to whole dp before conversion, so 12.9 becomes 12 dp.
        val xPx = AppLovinSdkUtils.dpToPx(activity, xCoordinate.toInt())
        val yPx = AppLovinSdkUtils.dpToPx(activity, yCoordinate.toInt())

        GarsavanLogger.info("UnityBanners", "$adFormatName size (coords): $adWidthDp x $adHeightDp dp at ($xCoordinate, $yCoordinate) dp")

        return FrameLayout.LayoutParams(adWidthPx, adHeightPx).apply {
            gravity = Gravity.TOP or Gravity.START // Gravity is top-left for coordinate positioning
            // These margins are measured from the container's top-left corner because of the
            // TOP|START gravity.
            leftMargin = xPx
            topMargin = yPx
        }
    }

    /**
     * Gets the standard ad size in DP for the specific ad format (Banner or MREC).
     *
     * @return A Pair containing the width and height of the ad unit in DP.
     */
    private fun getAdSizeDp(): Pair<Int, Int> {
        return if (isMrec) {
            // MAX SDK defines the standard MREC size
            val mrecSize = MaxAdFormat.MREC.size
            mrecSize.width to mrecSize.height
        } else {
            // Get adaptive banner size based on screen width
            val decorView = activity.window.decorView
            val visibleFrame = Rect()
            // The visible display frame leaves out areas covered by system bars, so the banner
            // spans only the visible width in pixels.
            decorView.getWindowVisibleDisplayFrame(visibleFrame)
            val screenWidthDp = AppLovinSdkUtils.pxToDp(activity, visibleFrame.width())
            // For example, a visible width of 1080 px at a density of 2.625 gives 411 dp, and the
            // height is the adaptive banner height for that width.
            val adHeightDp = MaxAdFormat.BANNER.getAdaptiveSize(screenWidthDp, activity).height
            screenWidthDp to adHeightDp
        }
    }
}
