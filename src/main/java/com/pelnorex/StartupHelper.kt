package com.pelnorex

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/** Start-up work of the app's native parts: the notification channels its calls and service post on. */
object StartupHelper {
    const val CALLS_CHANNEL = "pelnorex_calls"
    const val SERVICE_CHANNEL = "pelnorex_background_messages"

    @JvmStatic
    fun init(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(NotificationChannel(CALLS_CHANNEL, "Calls", NotificationManager.IMPORTANCE_HIGH))
        nm.createNotificationChannel(
            NotificationChannel(SERVICE_CHANNEL, "Background messages", NotificationManager.IMPORTANCE_LOW),
        )
    }
}
