/*
 * Pairs a mediation type, of which MAX is the only one, with its key and optional string extras.
 */
package com.garsavan.ads

data class GarsavanMediationInfo(
    val mediationType: GarsavanMediationType,
    val key: String,
    val extraInformation: Map<String, String> = emptyMap()
) {
    enum class GarsavanMediationType {
        MAX
    }
}
