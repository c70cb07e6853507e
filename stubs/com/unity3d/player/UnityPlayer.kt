// Stand-in for the Unity engine host (not served by any registry): it only holds the current
// activity, which the host sets.
package com.unity3d.player

import android.app.Activity

class UnityPlayer {
    companion object {
        @JvmStatic
        lateinit var currentActivity: Activity
    }
}
