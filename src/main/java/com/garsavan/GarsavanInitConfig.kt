package com.garsavan

import java.util.UUID

/**
 * apiKey and appId identify the app at the backend. userId is the caller's own user id; without
 * one a random id stands in, so internalUserId is always a real id.
 */
data class GarsavanInitConfig(
    val apiKey: String,
    val appId: String,
    val userId: String? = null,
) {
    val internalUserId: String = userId ?: UUID.randomUUID().toString()
}
