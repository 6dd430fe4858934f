/*
 * Hosts the Flutter UI and passes native events into it. configureFlutterEngine registers the
 * method channels, most of them backed by ChannelHandler with different integer arguments, and
 * keeps the pip and deeplink channels so native code can call into Dart. onCreate and onNewIntent
 * run the same intent pipeline: they set the window flags for an incoming call, then store call,
 * chat and link payloads as JSON in FlutterSharedPreferences for the Dart side to read. onResume
 * and onPause write a foreground timestamp to the PrefsHolder preferences, and they schedule or
 * cancel a delayed refresh task on a main-thread handler.
 */
package com.pelnorex

import compat.ApiCompat
import text.StringUtils
import com.pelnorex.channels.AudioDecodeHandler
import com.pelnorex.channels.ChannelHandler
import compat.LockscreenHelper
import callsupport.PrefsHolder
import android.app.KeyguardManager
import common.ErrorLogger
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.DisconnectCause
import android.util.Rational
import android.view.WindowManager
import callstate.CallNotifications
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import com.pelnorex.telecom.CallActions
import common.MathUtils
import common.WindowSecurity
import org.json.JSONObject

class MainActivity : FlutterActivity() {
    var pipChannel: MethodChannel? = null
    var deeplinkChannel: MethodChannel? = null
    /**
     * Read only in onUserLeaveHint; while it stays false, leaving the app never triggers
     * picture-in-picture.
     */
    var autoPipOnLeave = false
    /**
     * Bound to the main looper, so the posted refresh task runs on the UI thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One shared instance, so removeCallbacks in onResume and onPause can cancel the exact task
     * that was posted earlier.
     */
    val foregroundRefreshTask = ForegroundRefresh(this, 4)

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Üst sınıf hata verse bile nativ kanallar yine kurulur.
        try { super.configureFlutterEngine(flutterEngine) }
        catch (t: Throwable) { android.util.Log.e("PelnorexMain", "configureFlutterEngine aborted: $t") }
        // Each channel name must match the name the Dart side uses on the same binary messenger; a
        // mismatch leaves calls unanswered.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.pelnorex/background_messages")
            .setMethodCallHandler(ChannelHandler(this, 4))
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.pelnorex/audio_decode")
            .setMethodCallHandler(AudioDecodeHandler(4))
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.pelnorex/secure_screen")
            .setMethodCallHandler(ChannelHandler(this, 2))
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.pelnorex/fullscreen_intent")
            .setMethodCallHandler(ChannelHandler(this, 3))
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.pelnorex/install")
            .setMethodCallHandler(ChannelHandler(this, 0))
        // Yalnızca nativ → Dart bildirimi için; handler yok.
        deeplinkChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.pelnorex/deeplink")
        // Kept in a field so onPictureInPictureModeChanged can report to Dart; inside apply,
        // this@MainActivity is needed because plain this is the MethodChannel.
        pipChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.pelnorex/pip")
            .apply { setMethodCallHandler(ChannelHandler(this@MainActivity, 1)) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so it happens ahead of the Flutter view setup.
        WindowSecurity.setSecureFlag(window, false)
        super.onCreate(savedInstanceState)
        // A failing StartupHelper.init is ignored so the activity still starts.
        try { StartupHelper.init(this) } catch (e: Exception) {}
        applyIncomingCallWindowFlags(intent)
        // The chat stash runs after the call stash and writes the same payload key, so an intent
        // carrying both keeps only the chat payload.
        stashIncomingCall(intent)
        stashChatIntent(intent)
        // On a cold start the link is only stored; unlike onNewIntent, no sohbetPending call is
        // sent here.
        stashSohbetLink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without this, later getIntent calls would still return the launch intent.
        setIntent(intent)
        applyIncomingCallWindowFlags(intent)
        stashIncomingCall(intent)
        stashChatIntent(intent)
        // Link yakalandığında Flutter tarafına hemen haber verilir.
        if (stashSohbetLink(intent)) {
            // The call carries no arguments; Dart has to read flutter.pelnorex_pending_sohbet
            // itself.
            deeplinkChannel?.invokeMethod("sohbetPending", null)
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Picture-in-picture needs API 26; passing nulls makes enterPip use its 16:9 default.
        if (autoPipOnLeave && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            enterPip(null, null)
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Forwards every mode change, entering or leaving, as a boolean.
        pipChannel?.invokeMethod("modeChanged", isInPictureInPictureMode)
    }

    /**
     * "Ön planda olma" damgasını (`app_foreground_ts`) yazar; ön planda değilse 0.
     */
    private fun setAppForegroundTimestamp(foreground: Boolean) {
        try {
            val prefs: SharedPreferences = PrefsHolder.get(this)
            // Stores the current time in milliseconds when in the foreground and 0 otherwise;
            // apply writes asynchronously.
            prefs.edit().putLong("app_foreground_ts", if (foreground) System.currentTimeMillis() else 0L).apply()
        } catch (e: Exception) {
            ErrorLogger.logError(e, "onPlanIsaretle: ", "PelnorexMain")
        }
    }

    override fun onResume() {
        super.onResume()
        setAppForegroundTimestamp(true)
        // Ön plan yenilemesi 25 sn gecikmeyle planlanır.
        mainHandler.removeCallbacks(foregroundRefreshTask)
        // Removing the task first means repeated resumes leave at most one pending run, 25 000 ms
        // after the latest resume.
        mainHandler.postDelayed(foregroundRefreshTask, 25_000L)
    }

    override fun onPause() {
        // Geç süren işin uygulama arka plandayken canlanmasını önlemek için.
        mainHandler.removeCallbacks(foregroundRefreshTask)
        setAppForegroundTimestamp(false)
        super.onPause()
    }

    /**
     * Intent'teki `pelnorex_*` sohbet extras'larını
     * `flutter.pelnorex_pending_notif_payload`'a yazar (FlutterSharedPreferences).
     */
    private fun stashChatIntent(intent: Intent?) {
        intent ?: return
        // A missing or blank chat id stores nothing; a missing peer id or name becomes an empty
        // string.
        val chatId = intent.getStringExtra("pelnorex_chat_id") ?: return
        if (StringUtils.isBlank(chatId)) return
        val peerId = intent.getStringExtra("pelnorex_peer_id") ?: ""
        val peerName = intent.getStringExtra("pelnorex_peer_name") ?: ""
        try {
            val userContact = JSONObject()
                .put("uid", peerId)
                .put("username", peerName)
                .put("phoneNumber", "")
                .put("image", "")
                .put("isRegister", true)
            // phoneNumber and image are always empty, and isRegister is always true.
            val payload = JSONObject()
                .put("type", "api_message")
                .put("notificationType", "message")
                .put("chatId", chatId)
                .put("pId", peerId)
                .put("pName", peerName)
                .put("userContact", userContact)
            // This overwrites any pending payload, including one written by stashIncomingCall for
            // the same intent.
            val fp = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            // The "flutter." prefix and this file name are where Flutter's shared_preferences
            // plugin keeps its keys, so Dart reads this as pelnorex_pending_notif_payload.
            fp.edit().putString("flutter.pelnorex_pending_notif_payload", payload.toString()).apply()
        } catch (e: Exception) {
            ErrorLogger.logError(e, "stashChatIntent: ", "PelnorexMain")
        }
    }

    /**
     * Handles intents that carry a non-blank pelnorex_incoming_call id. If the intent has an
     * accept or decline flag, it closes the call notification first; in every case it then stores
     * an incoming_call payload.
     */
    private fun stashIncomingCall(intent: Intent?) {
        intent ?: return
        val sessionId = intent.getStringExtra("pelnorex_incoming_call") ?: return
        if (StringUtils.isBlank(sessionId)) return
        val declined = intent.getBooleanExtra("pelnorex_call_decline", false)
        val accepted = intent.getBooleanExtra("pelnorex_call_accept", false)

        // Yanıt bildirimden geldiyse çağrı bildirimi burada kapatılır.
        if (declined || accepted) {
            try {
                CallNotifications.clearNotification(this, sessionId)
                // The inner catch keeps a failed telecom accept or reject from skipping endCall
                // below; the telecom step runs only on API 26 and later.
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (accepted) CallActions.accept(sessionId)
                        else CallActions.endWithCode(DisconnectCause.REJECTED, sessionId)
                    }
                } catch (_: Exception) {}
                // Called for both accept and decline; the last argument is true only for a
                // decline.
                CallNotifications.endCall(this, sessionId, false, !accepted)
            } catch (e: Exception) {
                ErrorLogger.logError(e, "call handled cancel: ", "PelnorexMain")
            }
        }

        // A missing call type becomes "audio", and missing caller fields become empty strings.
        val callType = intent.getStringExtra("pelnorex_call_type") ?: "audio"
        val pId = intent.getStringExtra("pelnorex_caller_id") ?: ""
        val pName = intent.getStringExtra("pelnorex_caller_name") ?: ""
        try {
            // The session id is stored under both sessionId and callId, and the caller id under
            // both pId and callerId.
            val payload = JSONObject()
                .put("type", "incoming_call")
                .put("notificationType", "call")
                .put("sessionId", sessionId)
                .put("callId", sessionId)
                .put("callType", callType)
                .put("pId", pId)
                .put("callerId", pId)
                .put("pName", pName)
                .put("declined", declined)
                .put("accepted", accepted)
            val fp = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            fp.edit().putString("flutter.pelnorex_pending_notif_payload", payload.toString()).apply()

            // Yanıtlanmamış çağrı bekleyen olarak saklanır, yanıtlanmışsa silinir.
            val editor: SharedPreferences.Editor = PrefsHolder.get(this).edit()
            if (!declined && !accepted) {
                editor.putString("pending_incoming_call", payload.toString())
            } else {
                editor.remove("pending_incoming_call")
            }
            editor.apply()
        } catch (e: Exception) {
            ErrorLogger.logError(e, "stashIncomingCall: ", "PelnorexMain")
        }
    }

    /**
     * `?sohbet=<tel>` linkindeki rakamları `flutter.pelnorex_pending_sohbet`
     * anahtarına {phone,at} olarak yazar ve linki tüketir.
     *
     * @return link gerçekten yakalandıysa true
     */
    private fun stashSohbetLink(intent: Intent?): Boolean {
        if (intent?.action != Intent.ACTION_VIEW) return false
        val data = intent?.data ?: return false
        if (data.scheme != "https") return false
        val host = data.host?.lowercase() ?: return false
        if (host != "messenger.example" && host != "www.messenger.example") return false
        try {
            val raw = data.getQueryParameter("sohbet") ?: ""
            val sb = StringBuilder()
            // Keeps only digits; for example "+1 (555) 010-2030" becomes "15550102030", which has
            // 11 digits.
            for (c in raw) if (c.isDigit()) sb.append(c)
            val digits = sb.toString()
            // Only 10 to 15 digits inclusive are accepted; any other length stores nothing.
            if (digits.length < 10 || digits.length > 15) return false
            val payload = JSONObject()
                .put("phone", digits)
                .put("at", System.currentTimeMillis())
            getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .edit().putString("flutter.pelnorex_pending_sohbet", payload.toString()).apply()
            // Clearing the data makes a later pass over the same intent return false instead of
            // storing the link again.
            intent?.data = null
            return true
        } catch (e: Exception) {
            ErrorLogger.logError(e, "stashSohbetLink: ", "PelnorexMain")
            return false
        }
    }

    /** Gelen çağrıyla açıldığında ekranı açar ve etkinliği kilit ekranının üzerinde gösterir. */
    private fun applyIncomingCallWindowFlags(intent: Intent?) {
        val callId = intent?.getStringExtra("pelnorex_incoming_call") ?: return
        if (StringUtils.isBlank(callId)) return
        try {
            // From API 27 the activity-level setters are used; older versions fall back to the
            // deprecated window flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                LockscreenHelper.setShowWhenLocked(this)
                LockscreenHelper.setTurnScreenOn(this)
            } else {
                @Suppress("DEPRECATION")
                window.addFlags(
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                )
            }
            // Added on both paths, so the screen stays on while the call UI is shown.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val km = getSystemService(KeyguardManager::class.java)
                // Runs only on API 26 and later, and only when the KeyguardManager service is
                // available.
                if (km != null) ApiCompat.dismissKeyguard(km, this)
            }
        } catch (e: Exception) {
            ErrorLogger.logError(e, "applyIncomingCallWindowFlags: ", "PelnorexMain")
        }
    }

    /** Küçük pencere (PiP) moduna geçer. */
    fun enterPip(
        aspectRatioWidth: Int?,
        aspectRatioHeight: Int?,
    ): Boolean {
        // Below API 26, returns false without trying.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        return try {
            // Null sizes default to 16:9 and each side is bounded to 1..100; for example 300 and 0
            // give 100:1. If the platform rejects the ratio, the exception is caught and the
            // method returns false.
            val w = MathUtils.clamp(aspectRatioWidth ?: 16, 1, 100)
            val h = MathUtils.clamp(aspectRatioHeight ?: 9, 1, 100)
            val ratio = Rational(w, h)
            val builder = ApiCompat.preparePipBuilder()
                .setAspectRatio(ratio)
            // Returns the platform's own result for entering picture-in-picture.
            enterPictureInPictureMode(builder.build())
        } catch (e: Exception) {
            ErrorLogger.logError(e, "enterPip: ", "PelnorexMain")
            false
        }
    }

    companion object {
        const val defaultCode = 0
    }
}
