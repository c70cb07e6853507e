// Stand-in for the AppLovin MAX SDK (not served by any registry): only the members this project calls.
package com.applovin.mediation

interface MaxAd {
    val adUnitId: String
    val format: MaxAdFormat
    val revenue: Double
    val networkName: String
    val placement: String?
    val creativeId: String?
    val requestLatencyMillis: Long
}

interface MaxError {
    val message: String
    val requestLatencyMillis: Long
}

interface MaxReward {
    val label: String
    val amount: Int
}
