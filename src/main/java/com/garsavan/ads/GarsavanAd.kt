package com.garsavan.ads

/**
 * Public ad description; only adUnitId and adFormat are never null.
 */
interface GarsavanAd {
    val adUnitId: String
    val revenue: Double?
    val networkName: String?
    val placementTag: String?
    val adFormat: String
    val creativeId: String?
    val latency: Long?

}
