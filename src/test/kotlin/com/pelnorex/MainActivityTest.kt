/*
 * Drives MainActivity under Robolectric against a FlutterEngine whose messenger keeps each
 * channel's handler and records what native code sends to Dart. Tests launch the activity with
 * crafted intents. They then check what it leaves behind: window flags, pending payloads in
 * FlutterSharedPreferences and pelnorex_native, notifications, started activities and services,
 * and the answers that channel handlers give through call. Telecom connections are put into
 * PelnorexConnectionService's static map by hand, so clearConnections empties it after each test.
 */
package com.pelnorex

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.res.Configuration
import android.media.MediaCodec
import android.media.MediaFormat
import android.net.Uri
import android.provider.Settings
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.view.WindowManager
import app.calls.PelnorexConnection
import callstate.CallNotifications
import com.pelnorex.telecom.PelnorexConnectionService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Flutter's shared_preferences plugin keeps its values in this file under a flutter. prefix,
     * so payloads stored here can be read from Dart.
     */
    private val flutterPrefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    private val nativePrefs = app.getSharedPreferences("pelnorex_native", Context.MODE_PRIVATE)

    @After
    fun clearConnections() = PelnorexConnectionService.connections.clear()

    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun callIntent(session: String) = Intent().putExtra("pelnorex_incoming_call", session)
        .putExtra("pelnorex_call_type", "video").putExtra("pelnorex_caller_id", "u7").putExtra("pelnorex_caller_name", "Ada")

    /**
     * The stored value is a JSON string; if the key is missing, the !! fails the test.
     */
    private fun payload(key: String) = JSONObject(flutterPrefs.getString(key, null)!!)

    /** Delivers a method call as the Dart side would and returns what the app answered. */
    private fun MainActivity.call(channel: String, method: String, args: Map<String, Any?> = emptyMap()): Any? {
        // The handler is looked up under com.pelnorex/<channel> and must answer before it returns,
        // because the answer is read synchronously and a later reply would show as null. Errors
        // become "error <code>" so that tests can compare plain strings.
        var answer: Any? = null
        flutterEngine!!.dartExecutor.binaryMessenger.handlers["com.pelnorex/$channel"]!!.onMethodCall(
            MethodCall(method, args),
            object : MethodChannel.Result {
                override fun success(result: Any?) { answer = result }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error $errorCode" }
                override fun notImplemented() { answer = "notImplemented" }
            },
        )
        return answer
    }

    /**
     * Infix and binds tighter than !=, so this reads (flags and FLAG_SECURE) != 0.
     */
    private fun Activity.isSecure() = window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

    @Test
    fun launchRegistersChannelsAndStartsUp() {
        val activity = launch().get()
        assertFalse(activity.isSecure())
        // Handlers set to null stay as keys in the messenger's map, so only non-null ones count as
        // registered.
        val handlers = activity.flutterEngine!!.dartExecutor.binaryMessenger.handlers
        assertEquals(
            setOf("background_messages", "audio_decode", "secure_screen", "fullscreen_intent", "install", "pip"),
            handlers.filterValues { it != null }.keys.map { it.removePrefix("com.pelnorex/") }.toSet(),
        )
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(StartupHelper.CALLS_CHANNEL))
    }

    @Test
    fun incomingCallShowsOverLockScreenAndStaysPending() {
        // An incoming-call intent is expected to show over the lock screen, turn the screen on and
        // keep it on, and store a pending payload with accepted false, mirrored into
        // pending_incoming_call.
        val activity = launch(callIntent("s1")).get()
        assertTrue(shadowOf(activity).showWhenLocked && shadowOf(activity).turnScreenOn)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        val stored = payload("flutter.pelnorex_pending_notif_payload")
        assertEquals(listOf("s1", "video", "u7", "Ada", false), listOf(stored["callId"], stored["callType"], stored["callerId"], stored["pName"], stored["accepted"]))
        assertEquals(stored.toString(), nativePrefs.getString("pending_incoming_call", null))

        // Cleared so that the payload from s1 cannot satisfy the check below; a blank session is
        // not treated as a call.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().clear().commit()
        val blank = launch(callIntent(" ")).get()
        assertFalse(shadowOf(blank).showWhenLocked)
        assertFalse(flutterPrefs.contains("flutter.pelnorex_pending_notif_payload"))
    }

    @Test
    fun acceptAndDeclineActOnTheTelecomConnection() {
        // Runs the same script for accept and for decline: register the connection and the
        // notification, launch once with the plain call intent, then launch again with the action
        // extra.
        for ((extra, session) in listOf("pelnorex_call_accept" to "a1", "pelnorex_call_decline" to "d1")) {
            val connection = PelnorexConnection(app, session, "Ada", "audio", "u7")
            PelnorexConnectionService.connections[session] = connection
            CallNotifications.showIncomingCall(app, session, "audio", "u7", "Ada")
            launch(callIntent(session)).get()
            launch(callIntent(session).putExtra(extra, true))
            // Either action clears all notifications and the pending call, and marks the session
            // handled.
            assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
            assertNull(nativePrefs.getString("pending_incoming_call", null))
            assertTrue(CallNotifications.isHandled(app, session))
            val stored = payload("flutter.pelnorex_pending_notif_payload")
            // Accept leaves the connection ACTIVE with accepted true; decline rejects it, drops it
            // from the map and stores declined true.
            if (extra == "pelnorex_call_accept") {
                assertEquals(Connection.STATE_ACTIVE, connection.state)
                assertEquals(true, stored["accepted"])
                assertEquals("answered", nativePrefs.getString("call_state_a1", null))
            } else {
                assertEquals(DisconnectCause.REJECTED, connection.disconnectCause.code)
                assertFalse(PelnorexConnectionService.connections.containsKey(session))
                assertEquals(true, stored["declined"])
                assertEquals("declined", nativePrefs.getString("call_state_d1", null))
            }
        }
    }

    @Test
    fun chatIntentStoresTheMessagePayload() {
        launch(Intent().putExtra("pelnorex_chat_id", "c9").putExtra("pelnorex_peer_id", "p2").putExtra("pelnorex_peer_name", "Bo"))
        val stored = payload("flutter.pelnorex_pending_notif_payload")
        // A chat intent is stored as an api_message payload, and pName also fills
        // userContact.username.
        assertEquals(listOf("api_message", "c9", "p2", "Bo"), listOf(stored["type"], stored["chatId"], stored["pId"], stored["pName"]))
        assertEquals("Bo", stored.getJSONObject("userContact")["username"])
    }

    @Test
    fun sohbetLinkIsStoredAndAnnounced() {
        val view = { uri: String -> Intent(Intent.ACTION_VIEW, Uri.parse(uri)) }
        // The query decodes to +1 (555) 010-0199 and only its digits are kept, giving 15550100199.
        // This first link arrives with the launch intent.
        val controller = launch(view("https://messenger.example/?sohbet=%2B1%20(555)%20010-0199"))
        assertEquals("15550100199", payload("flutter.pelnorex_pending_sohbet")["phone"])
        // The www host is accepted too. Because sent holds exactly one entry, only this link,
        // which arrives through onNewIntent, is announced to Dart; the launch link is only stored.
        controller.newIntent(view("https://www.messenger.example/?sohbet=5550100199"))
        assertEquals("5550100199", payload("flutter.pelnorex_pending_sohbet")["phone"])
        val sent = controller.get().flutterEngine!!.dartExecutor.binaryMessenger.sent
        assertEquals(listOf(Triple("com.pelnorex/deeplink", "sohbetPending", null)), sent)

        // These are rejected: 9 and 16 digits, another host and plain http, while 10 and 11 digits
        // passed above. Nothing is stored for them and nothing more is sent.
        for (bad in listOf("https://messenger.example/?sohbet=555010019", "https://messenger.example/?sohbet=1234567890123456",
            "https://other.example/?sohbet=5550100199", "http://messenger.example/?sohbet=5550100199")) {
            flutterPrefs.edit().clear().commit()
            controller.newIntent(view(bad))
            assertFalse(bad, flutterPrefs.contains("flutter.pelnorex_pending_sohbet"))
        }
        assertEquals(1, sent.size)
    }

    @Test
    fun foregroundStampIsRefreshedWhileResumedOnly() {
        val controller = launch()
        val stamp = { nativePrefs.getLong("app_foreground_ts", -1) }
        // Launch is expected to write the current time, so any value above the stale marker 1 used
        // below shows a write.
        assertTrue(stamp() > 1)
        // The clock is the host's: mark the stamp stale, then see the refresh write it at 25 s, and again.
        nativePrefs.edit().putLong("app_foreground_ts", 1).commit()
        ShadowLooper.idleMainLooper(24, TimeUnit.SECONDS)
        assertEquals(1L, stamp())
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(stamp() > 1)
        nativePrefs.edit().putLong("app_foreground_ts", 1).commit()
        ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS)
        assertTrue(stamp() > 1)
        // Pausing is expected to write 0 and stop the refresh: after 60 s of idling the value is
        // still 0.
        controller.pause()
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
        assertEquals(0L, stamp())
    }

    @Test
    fun pictureInPictureFromDartAndOnLeaving() {
        val controller = launch()
        val activity = controller.get()
        // enterPip answers true and enters picture-in-picture even with a width of 0.
        assertEquals(true, activity.call("pip", "enterPip", mapOf("width" to 0, "height" to 300)))
        assertTrue(activity.isInPictureInPictureMode)

        val other = launch()
        // Leaving the app does not enter picture-in-picture until Dart turns on setAutoPip; after
        // that it does, and the mode change is sent to Dart as modeChanged.
        other.userLeaving()
        assertFalse(other.get().isInPictureInPictureMode)
        other.get().call("pip", "setAutoPip", mapOf("enabled" to true))
        other.userLeaving()
        assertTrue(other.get().isInPictureInPictureMode)
        other.get().onPictureInPictureModeChanged(true, Configuration())
        assertEquals(Triple("com.pelnorex/pip", "modeChanged", true), other.get().flutterEngine!!.dartExecutor.binaryMessenger.sent.last())
    }

    @Test
    fun screenAndFullScreenIntentChannels() {
        val activity = launch().get()
        activity.call("secure_screen", "setSecure", mapOf("secure" to true))
        assertTrue(activity.isSecure())
        activity.call("secure_screen", "setSecure", mapOf("secure" to false))
        assertFalse(activity.isSecure())
        // Compared with the platform's own answer, so the test holds whatever the shadow returns.
        assertEquals(app.getSystemService(NotificationManager::class.java)!!.canUseFullScreenIntent(),
            activity.call("fullscreen_intent", "canUseFullScreenIntent"))
        // openSettings answers true and opens the full-screen intent settings screen; an unknown
        // method answers notImplemented.
        assertEquals(true, activity.call("fullscreen_intent", "openSettings"))
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(app).nextStartedActivity.action)
        assertEquals("notImplemented", activity.call("secure_screen", "unknown"))
    }

    @Test
    fun installWritesTheApkIntoAnInstallerSession() {
        val activity = launch().get()
        // A path that does not exist answers the error file_not_found.
        assertEquals("error file_not_found", activity.call("install", "installApk", mapOf("path" to "/nonexistent.apk")))
        // Any 64 bytes will do; installApk answers with the id of the installer session it wrote
        // them into.
        val apk = File.createTempFile("update", ".apk").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        val session = activity.call("install", "installApk", mapOf("path" to apk.path)) as Int
        assertNotNull(app.packageManager.packageInstaller.getSessionInfo(session))
        // Sends a status broadcast for one session on that session's own action, limited to this
        // package, and idles the looper so the broadcast is delivered.
        fun report(session: Int, status: Int) = app.sendBroadcast(Intent("com.pelnorex.INSTALL_STATUS.$session").setPackage(app.packageName)
            .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, Intent("confirm"))).also { ShadowLooper.idleMainLooper() }
        val retry = activity.call("install", "installApk", mapOf("path" to apk.path)) as Int
        // PENDING_USER_ACTION starts the confirmation intent exactly once; the second check shows
        // that nothing else was started.
        report(retry, PackageInstaller.STATUS_PENDING_USER_ACTION)
        assertEquals("confirm", shadowOf(app).nextStartedActivity.action)
        assertNull(shadowOf(app).nextStartedActivity)
        // After the session is aborted, a late PENDING_USER_ACTION for it starts nothing.
        report(retry, PackageInstaller.STATUS_FAILURE_ABORTED)
        report(retry, PackageInstaller.STATUS_PENDING_USER_ACTION)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun backgroundMessagesStartAndStopTheService() {
        val activity = launch().get()
        // start stores enabled and the token and starts the service with START; stop clears
        // enabled and stops the service.
        activity.call("background_messages", "start", mapOf("token" to "t0k", "baseUrl" to "http://127.0.0.1:9"))
        assertEquals("com.pelnorex.backgroundmessages.START", shadowOf(app).nextStartedService.action)
        assertTrue(nativePrefs.getBoolean("enabled", false))
        assertEquals("t0k", nativePrefs.getString("token", null))
        activity.call("background_messages", "stop")
        assertFalse(nativePrefs.getBoolean("enabled", true))
        assertNotNull(shadowOf(app).nextStoppedService)
    }

    @Test
    fun audioIsDecodedToPcm() {
        val activity = launch().get()
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44_100, 2)
        // The shadow decoder copies each input buffer to the output using 64-byte buffers, so 150
        // bytes pass through as 64 + 64 + 22 and the pcm is expected to be 150 bytes long.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(64, 64) { input, output -> output.put(input) })
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/sdcard/voice.m4a"), format, ByteArray(150) { it.toByte() })
        @Suppress("UNCHECKED_CAST")
        val decoded = activity.call("audio_decode", "decode", mapOf("path" to "/sdcard/voice.m4a")) as Map<String, Any>
        assertEquals(44_100, decoded["sampleRate"])
        assertEquals(2, decoded["channelCount"])
        assertEquals(150, (decoded["pcm"] as ByteArray).size)
        // A path with no track fails with decode_failed, and encode is not handled on this
        // channel.
        assertEquals("error decode_failed", activity.call("audio_decode", "decode", mapOf("path" to "/sdcard/none.m4a")))
        assertEquals("notImplemented", activity.call("audio_decode", "encode"))
    }
}
