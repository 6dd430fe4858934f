package com.pelnorex.channels

import compat.ApiCompat
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import callsupport.PrefsHolder
import com.pelnorex.MainActivity
import com.pelnorex.backgroundmessages.PelnorexMessageForegroundService
import common.ErrorLogger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import common.WindowSecurity
import java.io.File

/**
 * The native side of MainActivity's channels; [kind] is the channel: 0 install, 1 pip, 2 secure_screen,
 * 3 fullscreen_intent, 4 background_messages.
 */
class ChannelHandler(val activity: MainActivity, val kind: Int) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (kind to call.method) {
                0 to "installApk" -> installApk(call.argument<String>("path") ?: "", result)
                1 to "enterPip" -> result.success(activity.enterPip(call.argument("width"), call.argument("height")))
                1 to "setAutoPip" -> {
                    activity.autoPipOnLeave = call.argument<Boolean>("enabled") == true
                    result.success(null)
                }
                2 to "setSecure" -> {
                    WindowSecurity.setSecureFlag(activity.window, call.argument<Boolean>("secure") == true)
                    result.success(null)
                }
                3 to "canUseFullScreenIntent" -> result.success(
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
                        activity.getSystemService(NotificationManager::class.java)!!.canUseFullScreenIntent(),
                )
                3 to "openSettings" -> {
                    // The setting exists from API 34; below it full-screen intents need no grant.
                    val opens = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                    if (opens) {
                        activity.startActivity(
                            Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:" + activity.packageName)),
                        )
                    }
                    result.success(opens)
                }
                4 to "start" -> {
                    PrefsHolder.get(activity).edit()
                        .putBoolean("enabled", true)
                        .putString("token", call.argument<String>("token"))
                        .putString("base_url", call.argument<String>("baseUrl"))
                        .apply()
                    val intent = Intent(activity, PelnorexMessageForegroundService::class.java)
                        .setAction("com.pelnorex.backgroundmessages.START")
                    ApiCompat.startForegroundService(activity, intent)
                    result.success(true)
                }
                4 to "stop" -> {
                    PrefsHolder.get(activity).edit().putBoolean("enabled", false).apply()
                    result.success(activity.stopService(Intent(activity, PelnorexMessageForegroundService::class.java)))
                }
                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            ErrorLogger.logError(e, "${call.method}: ", "PelnorexChannel")
            result.error("failed", e.toString(), null)
        }
    }

    /** Writes the APK into a PackageInstaller session and commits it; the platform then asks the user. */
    private fun installApk(path: String, result: MethodChannel.Result) {
        val file = File(path)
        if (!file.isFile) return result.error("file_not_found", "No APK at $path", null)
        val installer = activity.packageManager.packageInstaller
        val sessionId = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        // One action and receiver per session, so a retried install asks once; the receiver goes with the outcome.
        val action = "com.pelnorex.INSTALL_STATUS.$sessionId"
        activity.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE) != PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    return activity.unregisterReceiver(this)
                }
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
        installer.openSession(sessionId).use { session ->
            session.openWrite("app.apk", 0, file.length()).use { out ->
                file.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            val status = PendingIntent.getBroadcast(
                activity, sessionId, Intent(action).setPackage(activity.packageName), PendingIntent.FLAG_MUTABLE,
            )
            session.commit(status.intentSender)
        }
        result.success(sessionId)
    }
}
