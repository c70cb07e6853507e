// Stand-in for the AppLovin MAX SDK (not served by any registry). Test/example hook, not part of
// the real SDK: a shared fill table deciding what the stand-in ads load. No entry means "No fill".
package com.applovin.mediation

import android.os.Handler
import android.os.Looper
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk

object MaxFillTable {
    /** Latency reported by stand-in loads, in milliseconds. */
    const val LOAD_LATENCY_MILLIS: Long = 120L

    internal class Entry(val revenue: Double, val networkName: String, val click: Boolean)

    private val entries = HashMap<String, Entry>()

    /** Loads of [adUnitId] succeed with this revenue and network; click = true adds onAdClicked to shows. */
    @JvmStatic
    @JvmOverloads
    fun fill(adUnitId: String, revenue: Double, networkName: String, click: Boolean = false) {
        synchronized(entries) { entries[adUnitId] = Entry(revenue, networkName, click) }
    }

    /** Clears the table, the rewarded instances, the privacy settings and the AppLovinSdk instance. */
    @JvmStatic
    fun reset() {
        synchronized(entries) { entries.clear() }
        MaxRewardedAd.clearInstances()
        AppLovinPrivacySettings.reset()
        AppLovinSdk.clearInstance()
    }

    internal fun entry(adUnitId: String): Entry? = synchronized(entries) { entries[adUnitId] }
}

internal class StandInMaxAd(
    override val adUnitId: String,
    override val format: MaxAdFormat,
    override val revenue: Double,
    override val networkName: String,
    override val placement: String?,
    override val creativeId: String?,
    override val requestLatencyMillis: Long,
) : MaxAd {
    fun withPlacement(newPlacement: String?): StandInMaxAd =
        StandInMaxAd(adUnitId, format, revenue, networkName, newPlacement, creativeId, requestLatencyMillis)

    override fun toString(): String =
        "MaxAd(adUnitId=$adUnitId, format=$format, revenue=$revenue, networkName=$networkName, " +
            "placement=$placement, creativeId=$creativeId, requestLatencyMillis=$requestLatencyMillis)"

    companion object {
        /** An ad for [adUnitId]; revenue 0.0 and network "" when [entry] is null. */
        fun of(adUnitId: String, format: MaxAdFormat, entry: MaxFillTable.Entry?, placement: String?) =
            StandInMaxAd(
                adUnitId = adUnitId,
                format = format,
                revenue = entry?.revenue ?: 0.0,
                networkName = entry?.networkName ?: "",
                placement = placement,
                creativeId = "creative-$adUnitId",
                requestLatencyMillis = MaxFillTable.LOAD_LATENCY_MILLIS,
            )
    }
}

internal class StandInMaxError(
    override val message: String,
    override val requestLatencyMillis: Long,
) : MaxError {
    override fun toString(): String = "MaxError(message=$message, requestLatencyMillis=$requestLatencyMillis)"
}

internal class StandInMaxReward(override val label: String, override val amount: Int) : MaxReward {
    override fun toString(): String = "MaxReward(label=$label, amount=$amount)"
}

internal fun postToMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}
