/*
 * Public details of a loaded ad; toGarsavanAd copies an internal ad's seven public fields into a
 * plain value, leaving out its request and load ids.
 */
package com.garsavan.ads

interface GarsavanAd {
    val adUnitId: String
    val revenue: Double?
    val networkName: String?
    val placementTag: String?
    val adFormat: String
    val creativeId: String?
    val latency: Long?

}

internal fun GarsavanAdInternal.toGarsavanAd():GarsavanAd {
    return GarsavanAdDto(adUnitId, revenue, networkName, placementTag, adFormat, creativeId, latency)
}
