package com.garsavan.internal.util

import android.os.Handler
import android.os.Looper

internal object AndroidHandler {
    /**
     * A handler on the calling thread's looper; a thread without one gets the main looper.
     */
    fun createHandler(): Handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
}
