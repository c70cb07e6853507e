// Stand-in for the AppLovin MAX SDK (not served by any registry): only the members this project calls.
package com.applovin.sdk

import android.app.Activity

class AppLovinCmpService internal constructor() {
    fun interface OnCompletedListener {
        fun onCompleted(error: AppLovinCmpError?)
    }

    /** Stand-in: the activity passed to the last [showCmpForExistingUser] call. */
    @Volatile
    var lastCmpActivity: Activity? = null
        private set

    fun showCmpForExistingUser(activity: Activity, listener: OnCompletedListener) {
        lastCmpActivity = activity
        listener.onCompleted(null)
    }
}

class AppLovinCmpError(val message: String) {
    override fun toString(): String = "AppLovinCmpError(message=$message)"
}
