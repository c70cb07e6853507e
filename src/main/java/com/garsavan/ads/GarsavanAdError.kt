/*
 * Error value with a message and, when known, the ad unit it concerns.
 */
package com.garsavan.ads

data class GarsavanAdError(
    val message: String,
    val adUnitId: String?
)
