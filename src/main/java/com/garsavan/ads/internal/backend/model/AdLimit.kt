/*
 * Serializable limit record: a time unit plus two optional numbers.
 */
package com.garsavan.ads.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
internal data class AdLimit(
    val unit: TimeUnit,
    val amount: Int? = null,
    val limit: Int? = null,
) {
    /**
     * Missing numbers print literally as null.
     */
    override fun toString(): String {
        return "{unit: $unit, amount: $amount, limit: $limit}"
    }
}
