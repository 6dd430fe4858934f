/*
 * After a device boot or an app update, restarts the background message foreground service, but
 * only if the enabled flag is set and a non-blank token is stored. A missing token or a failed
 * start clears the flag, so the next boot does not try again.
 */
package com.pelnorex.backgroundmessages

import compat.ApiCompat
import text.StringUtils
import callsupport.PrefsHolder
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

class BackgroundMessageBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED &&
            intent?.action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) return

        val preferences = PrefsHolder.get(context)
        if (!preferences.getBoolean("enabled", false)) return

        // The token is trimmed first, so a token made only of whitespace counts as missing.
        val token = preferences.getString("token", null)?.let { StringUtils.trim(it).toString() }
        if ((token ?: "").isEmpty()) {
            preferences.edit().putBoolean("enabled", false).apply()
            return
        }

        val serviceIntent = Intent(context, PelnorexMessageForegroundService::class.java).apply {
            action = "com.pelnorex.backgroundmessages.START"
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26, background starts must go through the foreground-service path.
                ApiCompat.startForegroundService(context, serviceIntent)
            } else {
                context.startService(serviceIntent)
            }
        } catch (e: Exception) {
            Log.w("PelnorexBgMsg", "boot start failed: $e")
            preferences.edit().putBoolean("enabled", false).apply()
        }
    }
}
