/*
 * Exercises the native call path under Robolectric: boot restart, the foreground service ringing a
 * call through Telecom, PelnorexConnection's answer, reject, disconnect and silence,
 * CallActionTask, the incoming-call screen and the ringtone player. Reports go to a loopback
 * HttpServer, which records each request in requests and answers with a status taken from
 * statuses. signIn must run first so that reports find a token and the server's URL. tearDown
 * stops the ringtone and clears the static connections map so that nothing carries over from one
 * test to the next.
 */
package com.pelnorex

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Vibrator
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import android.widget.Button
import app.calls.CallRingtonePlayer
import app.calls.PelnorexConnection
import com.pelnorex.backgroundmessages.BackgroundMessageBootReceiver
import com.pelnorex.backgroundmessages.PelnorexMessageForegroundService
import com.pelnorex.telecom.PelnorexConnectionService
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Before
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTelecomManager
import org.robolectric.shadows.util.DataSource
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CallsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The app's native settings file: tests write token, base_url and enabled here and read
     * call_state_<session> back, such as call_state_s1.
     */
    private val nativePrefs = app.getSharedPreferences("pelnorex_native", Context.MODE_PRIVATE)
    private val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
    /**
     * A blocking queue, because the server's handler adds records from its own thread; tests poll
     * with a 10 s timeout to wait for a report.
     */
    private val requests = LinkedBlockingQueue<String>()
    private var statuses = mutableListOf(200)

    /** A loopback stand-in for the messaging backend: records each request, answers the next status. */
    private val backend = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests.add("${exchange.requestURI} ${exchange.requestHeaders.getFirst("Authorization")} " + exchange.requestBody.reader().readText())
            // Statuses are used up front to back while more than one is left, and then the last
            // one repeats: with [500, 200] the first reply is 500 and every later one is 200. A
            // length of -1 sends no body.
            exchange.sendResponseHeaders(if (statuses.size > 1) statuses.removeAt(0) else statuses[0], -1)
            exchange.close()
        }
        start()
    }

    @Before
    fun ringtoneIsPlayable() {
        val ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        // ShadowMediaPlayer rejects a data source it has no media info for, so before each test
        // the default ringtone is registered with a 30 s duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringtone), ShadowMediaPlayer.MediaInfo(30_000, 0))
    }

    @After
    fun tearDown() {
        // Stopping with a delay of 0 frees the port at once.
        backend.stop(0)
        CallRingtonePlayer.stopAll(app)
        PelnorexConnectionService.connections.clear()
    }

    /**
     * Both values are needed: without the token nothing is reported, and base_url points the
     * reports at the loopback server's free port.
     */
    private fun signIn() = nativePrefs.edit().putString("token", "t0k").putString("base_url", "http://127.0.0.1:${backend.address.port}").commit()

    private fun connection(session: String = "s1") = PelnorexConnection(app, session, "Ada", "video", "u7")

    @Test
    fun bootRestartsTheServiceOnlyWhenEnabledWithAToken() {
        val receiver = BackgroundMessageBootReceiver()
        nativePrefs.edit().putBoolean("enabled", true).putString("token", "t0k").commit()
        // A broadcast other than boot or package replacement starts nothing, even with enabled and
        // a token set.
        receiver.onReceive(app, Intent(Intent.ACTION_TIME_TICK))
        assertNull(shadowOf(app).nextStartedService)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The broadcast is queued; idling the main looper delivers it before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("com.pelnorex.backgroundmessages.START", shadowOf(app).nextStartedService.action)
        // A token of only spaces counts as none: nothing restarts and enabled is switched off,
        // which the default of true in the last check makes visible.
        nativePrefs.edit().putString("token", "  ").commit()
        receiver.onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(nativePrefs.getBoolean("enabled", true))
    }

    @Test
    fun serviceRunsInForegroundAndRingsAnIncomingCallThroughTelecom() {
        // Lets the shadow accept call requests, so that the connection for s1 can be found in
        // PelnorexConnectionService.connections below.
        shadowOf(app.getSystemService(TelecomManager::class.java)).setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL)
        val start = Intent(app, PelnorexMessageForegroundService::class.java).setAction("com.pelnorex.backgroundmessages.START")
        val service = Robolectric.buildService(PelnorexMessageForegroundService::class.java, start).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)

        // A second start command with ACTION_INCOMING_CALL and the session, name and caller extras
        // is expected to vibrate, post a call notification and add a ringing connection.
        service.onStartCommand(
            Intent(PelnorexMessageForegroundService.ACTION_INCOMING_CALL).putExtra("pelnorex_incoming_call", "s1")
                .putExtra("pelnorex_caller_name", "Ada").putExtra("pelnorex_caller_id", "u7"), 0, 2,
        )
        assertTrue(vibrator.isVibrating)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single { it.category == Notification.CATEGORY_CALL }
        assertEquals(IncomingCallActivity::class.java.name, shadowOf(notification.fullScreenIntent).savedIntent.component!!.className)
        // Action order matters: index 0 must carry the accept extra and index 1 the decline extra.
        val answers = notification.actions.map { shadowOf(it.actionIntent).savedIntent }
        assertTrue(answers[0].getBooleanExtra("pelnorex_call_accept", false) && answers[1].getBooleanExtra("pelnorex_call_decline", false))
        val added = PelnorexConnectionService.connections["s1"]!!
        assertEquals(listOf("Ada", "u7", Connection.STATE_RINGING), listOf(added.callerName, added.callerId, added.state))
    }

    @Test
    fun incomingUiIsShownForAnUnhandledSessionOnly() {
        connection().onShowIncomingCallUi()
        assertEquals("Ada", shadowOf(app).nextStartedActivity.getStringExtra("pelnorex_caller_name"))
        // Marking s1 as handled suppresses later incoming UI for that session; nextStartedActivity
        // already consumed the first intent, so null means nothing new was started.
        callstate.CallNotifications.markHandled(app, "s1")
        connection().onShowIncomingCallUi()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun answerActivatesReportsAndOpensTheApp() {
        signIn()
        val call = connection()
        call.onAnswer()
        assertEquals(Connection.STATE_ACTIVE, call.state)
        // poll waits because the report can arrive after onAnswer returns; the exact string also
        // fixes the key order, sessionId before action.
        assertEquals("/calls/action Bearer t0k {\"sessionId\":\"s1\",\"action\":\"accept\"}", requests.poll(10, TimeUnit.SECONDS))
        assertTrue(shadowOf(app).nextStartedActivity.getBooleanExtra("pelnorex_call_accept", false))
        assertEquals("answered", nativePrefs.getString("call_state_s1", null))
    }

    @Test
    fun rejectIsToldApartRetriedAndRemoved() {
        signIn()
        // The first reject report gets a 500 and the second a 200, so two reject requests prove
        // one retry after the failure.
        statuses = mutableListOf(500, 200)
        val call = connection()
        PelnorexConnectionService.connections["s1"] = call
        call.onReject()
        // A rejected call is told apart from a hang-up by its cause, REJECTED here and LOCAL for
        // onDisconnect below; both remove the session from the map.
        assertEquals(DisconnectCause.REJECTED, call.disconnectCause.code)
        assertFalse(PelnorexConnectionService.connections.containsKey("s1"))
        assertEquals("declined", nativePrefs.getString("call_state_s1", null))
        repeat(2) { assertTrue(requests.poll(10, TimeUnit.SECONDS)!!.endsWith("\"action\":\"reject\"}")) }

        val hungUp = connection("s2")
        PelnorexConnectionService.connections["s2"] = hungUp
        hungUp.onDisconnect()
        assertEquals(DisconnectCause.LOCAL, hungUp.disconnectCause.code)
        assertTrue(PelnorexConnectionService.connections.isEmpty())
    }

    @Test
    fun withoutATokenNothingIsReported() {
        // No signIn ran, so there is no token; run is called directly on the test thread and must
        // send nothing.
        tasks.CallActionTask(app, "s1", 5, "accept").run()
        assertTrue(requests.isEmpty())
    }

    @Test
    fun incomingCallScreenAnswersLikeTheNotification() {
        val intent = Intent(app, IncomingCallActivity::class.java).putExtra("pelnorex_incoming_call", "s1").putExtra("pelnorex_caller_name", "Ada")
        val activity = Robolectric.buildActivity(IncomingCallActivity::class.java, intent).setup().get()
        assertTrue(shadowOf(activity).showWhenLocked)
        // The layout is read by position: child 0 of the content root is the name TextView and
        // child 3 is the Decline button.
        val root = activity.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as android.view.ViewGroup
        assertEquals("Ada", (root.getChildAt(0) as android.widget.TextView).text)
        (root.getChildAt(3) as Button).apply { assertEquals("Decline", text) }.performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertTrue(opened.getBooleanExtra("pelnorex_call_decline", false))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun ringtoneStartsOnceUntilStopped() {
        val service = Robolectric.buildService(PelnorexMessageForegroundService::class.java).create().get()
        CallRingtonePlayer.start(service)
        assertTrue(vibrator.isVibrating)
        app.getSystemService(Vibrator::class.java)!!.cancel()
        // With the vibrator cancelled by hand, a second start leaves it off, which shows that
        // start does nothing while already playing; stopAll resets this, so the next start rings
        // again.
        CallRingtonePlayer.start(service)
        assertFalse(vibrator.isVibrating)
        CallRingtonePlayer.stopAll(app)
        CallRingtonePlayer.start(service)
        assertTrue(vibrator.isVibrating)
        connection().onSilence()
        assertFalse(vibrator.isVibrating)
    }
}
