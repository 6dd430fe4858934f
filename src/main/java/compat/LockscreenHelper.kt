package compat

import android.app.Activity

/** API 27 window calls that show an activity over the lock screen and turn the screen on. */
object LockscreenHelper {
    @JvmStatic
    fun setShowWhenLocked(activity: Activity) {
        activity.setShowWhenLocked(true)
    }

    @JvmStatic
    fun setTurnScreenOn(activity: Activity) {
        activity.setTurnScreenOn(true)
    }
}
