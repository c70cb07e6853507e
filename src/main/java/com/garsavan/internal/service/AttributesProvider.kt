/*
 * Declares suspending access to environment attributes and session activity tracking.
 */
package com.garsavan.internal.service

import com.garsavan.internal.backend.model.EnvironmentAttributes

interface AttributesProvider {
    suspend fun get(): EnvironmentAttributes
    suspend fun refreshSession()
    suspend fun updateActivityTime()
}
