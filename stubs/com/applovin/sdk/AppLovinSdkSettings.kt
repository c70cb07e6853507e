// Stand-in for the AppLovin MAX SDK (not served by any registry): only the members this project calls.
package com.applovin.sdk

class AppLovinSdkSettings internal constructor() {
    @Volatile
    private var muted = false

    @Volatile
    private var verboseLogging = false

    @Volatile
    private var userId: String? = null

    private val extras = LinkedHashMap<String, String?>()

    val isMuted: Boolean
        get() = muted

    val userIdentifier: String?
        get() = userId

    /** A snapshot of the extra parameters set so far. */
    val extraParameters: Map<String, String?>
        get() = synchronized(extras) { extras.toMap() }

    fun setMuted(muted: Boolean) {
        this.muted = muted
    }

    fun setUserIdentifier(id: String?) {
        userId = id
    }

    fun setVerboseLogging(enabled: Boolean) {
        verboseLogging = enabled
    }

    fun setExtraParameter(key: String, value: String?) {
        synchronized(extras) { extras[key] = value }
    }
}
