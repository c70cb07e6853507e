/*
 * Serializable flags for holdout membership and whether SDK initialization succeeded.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
internal data class SdkStateAttributes(
    val isHoldout: Boolean,
    val isInitSuccess: Boolean
)
