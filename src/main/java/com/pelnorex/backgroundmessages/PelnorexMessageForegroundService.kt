package com.pelnorex.backgroundmessages

import android.app.Notification
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import app.calls.CallRingtonePlayer
import callstate.CallNotifications
import com.pelnorex.telecom.PelnorexConnectionService
import common.ErrorLogger
import com.pelnorex.StartupHelper
import text.StringUtils

/**
 * Keeps the app receiving messages in the background. An incoming call handed to it rings, shows the
 * incoming-call notification and is added to Telecom through the app's self-managed phone account.
 */
class PelnorexMessageForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Started at boot the activity has not run, so the channels may not exist yet.
        StartupHelper.init(this)
        val notification = Notification.Builder(this, StartupHelper.SERVICE_CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle("Pelnorex")
            .setContentText("Receiving messages")
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        if (intent?.action == ACTION_INCOMING_CALL) handleIncomingCall(intent)
        return START_STICKY
    }

    private fun handleIncomingCall(intent: Intent) {
        val sessionId = intent.getStringExtra("pelnorex_incoming_call")
        if (StringUtils.isBlank(sessionId)) return
        val callerId = intent.getStringExtra("pelnorex_caller_id") ?: ""
        CallRingtonePlayer.start(this)
        CallNotifications.showIncomingCall(
            this,
            sessionId!!,
            intent.getStringExtra("pelnorex_call_type") ?: "audio",
            callerId,
            intent.getStringExtra("pelnorex_caller_name") ?: "",
        )
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        try {
            val telecom = getSystemService(TelecomManager::class.java)!!
            val handle = PhoneAccountHandle(ComponentName(this, PelnorexConnectionService::class.java), "pelnorex")
            telecom.registerPhoneAccount(
                PhoneAccount.builder(handle, "Pelnorex").setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED).build(),
            )
            val extras = Bundle(intent.extras)
            extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri.fromParts("sip", callerId, null))
            telecom.addNewIncomingCall(handle, extras)
        } catch (e: Exception) {
            ErrorLogger.logError(e, "addNewIncomingCall: ", "PelnorexBgMsg")
        }
    }

    companion object {
        const val ACTION_INCOMING_CALL = "com.pelnorex.backgroundmessages.INCOMING_CALL"
        private const val NOTIFICATION_ID = 7000
    }
}
