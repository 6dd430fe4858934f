package com.pelnorex

import callsupport.PrefsHolder

/**
 * Refreshes `app_foreground_ts` while the activity stays in front and posts itself again; onPause removes
 * it, so it never runs for an app in the background.
 */
class ForegroundRefresh(val activity: MainActivity, val kind: Int) : Runnable {
    override fun run() {
        PrefsHolder.get(activity).edit().putLong("app_foreground_ts", System.currentTimeMillis()).apply()
        activity.mainHandler.postDelayed(this, 25_000L)
    }
}
