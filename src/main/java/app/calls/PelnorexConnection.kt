/*
 * Answers the system Telecom callbacks for one incoming call. Each callback first stops the shared
 * ringtone player. Answer and reject then record the call as handled, update its state, send an
 * accept or reject task on a background thread and save a JSON payload to the Flutter shared
 * preferences. Answer opens the main activity; reject and disconnect end the connection and remove
 * it from the connection service's map. The incoming-call screen is launched only while the
 * session is not yet marked handled, so a late UI callback after answer or reject shows nothing.
 */
package app.calls

import common.ErrorLogger
import options.ActivityOptionsHelper
import text.StringUtils
import callsupport.PrefsHolder
import tasks.CallActionTask
import callstate.CallNotifications
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Build
import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.util.Log
import com.pelnorex.IncomingCallActivity
import com.pelnorex.MainActivity
import com.pelnorex.telecom.PelnorexConnectionService
import org.json.JSONObject

/**
 * One Telecom call per sessionId. PelnorexConnectionService.connections holds it under that id
 * until reject or disconnect removes it.
 */
class PelnorexConnection(
    val context: Context,
    val sessionId: String,
    val callerName: String,
    val callType: String,
    val callerId: String,
) : Connection() {

    companion object {
        private const val TAG = "PelnorexConn"
    }

    /**
     * Stores the call payload in Flutter's shared preferences so the app can pick it up on launch.
     */
    fun savePendingPayload(
        accepted: Boolean,
        declined: Boolean,
    ) {
        try {
            val payload = JSONObject()
                .put("type", "incoming_call")
                .put("notificationType", "call")
                .put("sessionId", sessionId)
                .put("callId", sessionId)
                .put("callType", callType)
                .put("pId", callerId)
                .put("callerId", callerId)
                .put("pName", callerName)
                .put("declined", declined)
                .put("accepted", accepted)
                .toString()
            // The shared_preferences plugin keeps its keys in this file with a "flutter." prefix,
            // so Dart sees this key as pelnorex_pending_notif_payload.
            context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .edit()
                .putString("flutter.pelnorex_pending_notif_payload", payload)
                .apply()
            // After the new payload is queued, the "pending_incoming_call" entry in the other
            // preference store is removed. Both edits use apply(), which queues the write to disk
            // and returns without waiting.
            PrefsHolder.get(context)
                .edit()
                .remove("pending_incoming_call")
                .apply()
        } catch (_: Exception) {}
    }

    override fun onShowIncomingCallUi() {
        Log.i(TAG, "onShowIncomingCallUi session=$sessionId")
        // An empty session id shows no screen, and the handled check guards against reopening it
        // after the call has been answered or rejected.
        if (StringUtils.isNullOrEmpty(sessionId)) return
        if (CallNotifications.isHandled(context, sessionId)) {
            Log.i(TAG, "skip UI — already handled $sessionId")
            return
        }

        val activityIntent = Intent(context, IncomingCallActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_NO_USER_ACTION or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
            )
            putExtra("pelnorex_incoming_call", sessionId)
            putExtra("pelnorex_call_type", callType)
            putExtra("pelnorex_caller_id", callerId)
            putExtra("pelnorex_caller_name", callerName)
        }
        try {
            // On API 34 and above the activity starts with options from ActivityOptionsHelper
            // built on makeBasic(); older versions start it with no options.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val opts = ActivityOptionsHelper.setPendingIntentBackgroundActivityStartMode(
                    ActivityOptions.makeBasic(),
                ).toBundle()
                context.startActivity(activityIntent, opts)
            } else {
                context.startActivity(activityIntent)
            }
            Log.i(TAG, "launched IncomingCallActivity session=$sessionId")
        } catch (e: Exception) {
            // After a logged failure the launch is retried once with no options; a second failure
            // is only logged.
            ErrorLogger.logError(e, "onShowIncomingCallUi launch: ", TAG)
            try {
                context.startActivity(activityIntent)
            } catch (e2: Exception) {
                ErrorLogger.logError(e2, "onShowIncomingCallUi retry: ", TAG)
            }
        }
    }

    override fun onAnswer() {
        Log.i(TAG, "onAnswer session=$sessionId")
        try {
            // The sound stops before anything else, so a later failure cannot leave the phone
            // ringing.
            CallRingtonePlayer.stopAll(context)
        } catch (_: Exception) {}
        try {
            // setActive runs before the session check, so Telecom sees the call as active even
            // when the session id is empty.
            setActive()
        } catch (e: Exception) {
            ErrorLogger.logError(e, "setActive: ", TAG)
        }
        // With an empty id nothing is recorded, sent or launched.
        if (StringUtils.isNullOrEmpty(sessionId)) return
        try {
            // Marked handled first, so a later onShowIncomingCallUi skips the incoming screen. If
            // any step in this block throws, the steps after it are skipped and the error is
            // logged.
            CallNotifications.markHandled(context, sessionId)
            CallNotifications.updateCallState(context, sessionId, answered = true, declined = false)
            if (!StringUtils.isNullOrEmpty(sessionId)) {
                Thread(CallActionTask(context, sessionId, 5, "accept"))
                    .start()
            }
            // The payload with accepted = true is written before MainActivity is started.
            savePendingPayload(accepted = true, declined = false)
            val launchIntent = Intent(context, MainActivity::class.java).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                        Intent.FLAG_ACTIVITY_NO_ANIMATION,
                )
                putExtra("pelnorex_incoming_call", sessionId)
                putExtra("pelnorex_call_type", callType)
                putExtra("pelnorex_caller_id", callerId)
                putExtra("pelnorex_caller_name", callerName)
                // This extra, absent from the incoming-screen intent, marks the launch as an
                // accepted call.
                putExtra("pelnorex_call_accept", true)
            }
            context.startActivity(launchIntent)
        } catch (e: Exception) {
            ErrorLogger.logError(e, "completeAcceptFromTelecom: ", TAG)
        }
    }

    /**
     * Order: stop the sound, record the decline for a non-empty session, end the call with cause
     * REJECTED, then drop it from the service map.
     */
    override fun onReject() {
        Log.i(TAG, "onReject session=$sessionId")
        try {
            CallRingtonePlayer.stopAll(context)
        } catch (_: Exception) {}
        if (!StringUtils.isNullOrEmpty(sessionId)) {
            try {
                CallNotifications.markHandled(context, sessionId)
                CallNotifications.updateCallState(context, sessionId, answered = false, declined = true)
                if (!StringUtils.isNullOrEmpty(sessionId)) {
                    Thread(CallActionTask(context, sessionId, 5, "reject"))
                        .start()
                }
                savePendingPayload(accepted = false, declined = true)
            } catch (e: Exception) {
                ErrorLogger.logError(e, "completeRejectFromTelecom: ", TAG)
            }
        }
        try {
            // destroy() follows setDisconnected in the same try, so a throw from setDisconnected
            // skips destroy().
            setDisconnected(DisconnectCause(DisconnectCause.REJECTED))
            destroy()
        } catch (e: Exception) {
            ErrorLogger.logError(e, "onReject disconnect: ", TAG)
        }
        if (!StringUtils.isNullOrEmpty(sessionId)) {
            // Removal sits outside the try blocks, so it happens even when disconnecting threw.
            PelnorexConnectionService.connections.remove(sessionId)
        }
    }

    /**
     * Unlike reject, this ends the call with cause LOCAL and sends no task, records no handled
     * state and saves no payload before removing the connection.
     */
    override fun onDisconnect() {
        Log.i(TAG, "onDisconnect session=$sessionId")
        try {
            CallRingtonePlayer.stopAll(context)
        } catch (_: Exception) {}
        try {
            setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
            destroy()
        } catch (e: Exception) {
            ErrorLogger.logError(e, "onDisconnect: ", TAG)
        }
        if (!StringUtils.isNullOrEmpty(sessionId)) {
            PelnorexConnectionService.connections.remove(sessionId)
        }
    }

    /**
     * Only the sound stops; the call keeps ringing and its state is not changed.
     */
    override fun onSilence() {
        Log.i(TAG, "onSilence session=$sessionId")
        try {
            CallRingtonePlayer.stopAll(context)
        } catch (_: Exception) {}
    }

    override fun onCallAudioStateChanged(state: CallAudioState?) {
        Log.d(TAG, "audioState=$state")
    }
}
