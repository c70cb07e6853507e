/*
 * Sends SDK messages to android.util.Log at debug, info, warn and error levels. One process-wide
 * flag, which starts enabled, gates every level. setEnableLogs is JvmStatic, so Java callers can
 * reach it as a static method.
 */
package com.garsavan.internal.util

import android.util.Log

/**
 * Writes to logcat under a "Garsavan/" tag prefix while logs are enabled.
 */
object GarsavanLogger {
    /**
     * Volatile, so a toggle on one thread is seen by logging calls on other threads without a
     * lock.
     */
    @Volatile
    private var logsEnabled = true

    val enableLogs: Boolean
        get() = logsEnabled

    @JvmStatic
    fun setEnableLogs(enabled: Boolean) {
        logsEnabled = enabled
    }

    fun debug(tag: String, message: String) {
        if (logsEnabled) Log.d("Garsavan/$tag", message)
    }

    fun info(tag: String, message: String) {
        if (logsEnabled) Log.i("Garsavan/$tag", message)
    }

    fun warn(tag: String, message: String, throwable: Throwable? = null) {
        if (logsEnabled) Log.w("Garsavan/$tag", message, throwable)
    }

    /**
     * With logStackTrace false only the throwable's message is written.
     */
    fun error(tag: String, message: String, throwable: Throwable? = null, logStackTrace: Boolean = true) {
        if (!logsEnabled) return
        if (logStackTrace) {
            Log.e("Garsavan/$tag", message, throwable)
        } else {
            // Example: message "Load failed" with a throwable whose message is "timeout" logs
            // "Load failed: timeout" with no stack trace.
            Log.e("Garsavan/$tag", if (throwable == null) message else "$message: ${throwable.message}")
        }
    }
}
