/*
 * Runs MainActivity under Robolectric from the command line and prints what it did. main cannot
 * pass arguments to a JUnit test directly, so it puts them in a system property, runs StartRun
 * through JUnitCore and exits with 0 or 1. StartRun builds the launch intent from the leading
 * arguments and plays the remaining steps in order. It then prints what was sent to Dart, both
 * preferences files, and every activity and service that was started.
 */
package com.pelnorex

import android.content.Context
import android.content.Intent
import android.net.Uri
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.Duration
import kotlin.system.exitProcess

/**
 * Starts MainActivity under Robolectric as Android would (README). Arguments, in order:
 * action=A data=URI key=value (true/false give boolean extras) build the launch intent; then
 * call=channel.method[:{json args}] delivers a method call as Dart would, new followed by intent arguments
 * delivers a second intent through onNewIntent, and pause, resume, leave, wait=seconds drive the activity.
 */
fun main(args: Array<String>) {
    // Joined with newlines and split back in StartRun, which drops empty entries; an argument that
    // contains a newline would be split in two.
    System.setProperty("pelnorex.start.args", args.joinToString("\n"))
    val result = JUnitCore.runClasses(StartRun::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class StartRun {
    @Test
    fun start() {
        val args = System.getProperty("pelnorex.start.args", "").split("\n").filter { it.isNotEmpty() }
        val isStep = { a: String -> a.startsWith("call=") || a.startsWith("wait=") || a in setOf("new", "pause", "resume", "leave") }
        // Every argument before the first step goes into the launch intent.
        val controller = Robolectric.buildActivity(MainActivity::class.java, intentOf(args.takeWhile { !isStep(it) })).setup()
        val activity = controller.get()
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        println("channels with a handler: ${messenger.handlers.filterValues { it != null }.keys}")
        var rest = args.dropWhile { !isStep(it) }
        while (rest.isNotEmpty()) {
            val step = rest.first()
            rest = rest.drop(1)
            when {
                step == "new" -> {
                    controller.newIntent(intentOf(rest.takeWhile { !isStep(it) }))
                    rest = rest.dropWhile { !isStep(it) }
                }
                step == "pause" -> controller.pause()
                step == "resume" -> controller.resume()
                step == "leave" -> controller.userLeaving()
                // Idles simulated main-looper time; anything after wait= that is not a number
                // throws and fails the run.
                step.startsWith("wait=") -> ShadowLooper.idleMainLooper(step.substring(5).toLong(), java.util.concurrent.TimeUnit.SECONDS)
                else -> {
                    // Appending a colon makes the JSON part optional:
                    // call=pip.enterPip:{"width":0} gives the name pip.enterPip and the JSON
                    // {"width":0}: before trimming, while call=pip.setAutoPip gives an empty JSON,
                    // which is read as {}.
                    val (name, json) = (step.substring(5) + ":").split(":", limit = 2)
                    val obj = JSONObject(json.trimEnd(':').ifEmpty { "{}" })
                    // The channel is the part of the name before the first dot and the method is
                    // the rest; nested JSON values stay JSONObject or JSONArray.
                    val call = MethodCall(name.substringAfter('.'), obj.keys().asSequence().associateWith { obj.get(it) })
                    print("$name -> ")
                    messenger.handlers["com.pelnorex/" + name.substringBefore('.')]!!.onMethodCall(call, PrintResult)
                }
            }
            ShadowLooper.idleMainLooper()
        }
        println("sent to Dart: ${messenger.sent}")
        val app = RuntimeEnvironment.getApplication()
        for (file in listOf("FlutterSharedPreferences", "pelnorex_native")) {
            println("$file: ${app.getSharedPreferences(file, Context.MODE_PRIVATE).all.toSortedMap()}")
        }
        // nextStartedActivity and nextStartedService each remove what they return, so each
        // sequence prints everything started once and stops at null.
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("started activity: $it ${it.extras}") }
        generateSequence { shadowOf(app).nextStartedService }.forEach { println("started service: $it") }
    }

    private fun intentOf(args: List<String>) = Intent(Intent.ACTION_MAIN).apply {
        // Adding = first makes every argument split into two parts: a=b=c gives the key a and the
        // value b=c, and a bare key gives an empty string.
        for ((key, value) in args.map { (it + "=").split("=", limit = 2) }.map { it[0] to it[1].dropLast(1) }) {
            when {
                key == "action" -> action = value
                key == "data" -> data = Uri.parse(value)
                value == "true" || value == "false" -> putExtra(key, value.toBoolean())
                else -> putExtra(key, value)
            }
        }
    }

    private object PrintResult : MethodChannel.Result {
        override fun success(result: Any?) = println(if (result is ByteArray) "${result.size} bytes" else "$result")
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = println("error $errorCode: $errorMessage")
        override fun notImplemented() = println("not implemented")
    }
}
