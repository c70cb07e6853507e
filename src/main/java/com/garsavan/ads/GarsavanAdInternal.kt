/*
 * Internal ad that adds request and load ids; createEmptyGarsavanAd returns a placeholder whose
 * nullable fields are all null.
 */
package com.garsavan.ads

internal interface GarsavanAdInternal: GarsavanAd {
    val requestId: String
    val adLoadId: String

    companion object {
        fun createEmptyGarsavanAd(): GarsavanAdInternal {
            return GarsavanAdInternalDto(
                "", "", "",
                null, null, null, "", null, null
            )
        }
    }
}
