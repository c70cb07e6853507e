package com.garsavan.internal.service

import com.garsavan.internal.storage.LocalStorage

/**
 * Session count and the length of the last ended session, kept in LocalStorage across app
 * restarts. A session lasts from its start to its latest activity.
 */
class SessionManager(
    private val storage: LocalStorage,
    private val timeProvider: TimeProvider,
) {
    fun getSessionCount(): Long = storage.getLong(KEY_SESSION_COUNT, 0L)

    fun getLastSessionLength(): Long = storage.getLong(KEY_LAST_SESSION_LENGTH, 0L)

    @Synchronized
    fun refreshSession() {
        val now = timeProvider.currentTimeMillis()
        val start = storage.getLong(KEY_SESSION_START, -1L)
        if (start >= 0) {
            storage.putLong(KEY_LAST_SESSION_LENGTH, storage.getLong(KEY_LAST_ACTIVITY, start) - start)
        }
        storage.putLong(KEY_SESSION_COUNT, getSessionCount() + 1)
        storage.putLong(KEY_SESSION_START, now)
        storage.putLong(KEY_LAST_ACTIVITY, now)
    }

    @Synchronized
    fun updateActivityTime() {
        storage.putLong(KEY_LAST_ACTIVITY, timeProvider.currentTimeMillis())
    }

    private companion object {
        const val KEY_SESSION_COUNT = "session_count"
        const val KEY_SESSION_START = "session_start"
        const val KEY_LAST_ACTIVITY = "last_activity"
        const val KEY_LAST_SESSION_LENGTH = "last_session_length"
    }
}
