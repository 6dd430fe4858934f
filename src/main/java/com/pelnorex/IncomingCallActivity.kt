package com.pelnorex

import compat.LockscreenHelper
import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import callstate.CallNotifications

/** The incoming-call screen, over the lock screen; Accept and Decline act as the notification's actions. */
class IncomingCallActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            LockscreenHelper.setShowWhenLocked(this)
            LockscreenHelper.setTurnScreenOn(this)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        val sessionId = intent.getStringExtra("pelnorex_incoming_call") ?: return finish()
        val callType = intent.getStringExtra("pelnorex_call_type") ?: "audio"
        val callerId = intent.getStringExtra("pelnorex_caller_id") ?: ""
        val callerName = intent.getStringExtra("pelnorex_caller_name") ?: ""

        fun answerButton(label: String, color: Int, extra: String) = Button(this).apply {
            text = label
            setTextColor(Color.WHITE)
            setBackgroundColor(color)
            setOnClickListener {
                startActivity(
                    CallNotifications.callIntent(context, MainActivity::class.java, sessionId, callType, callerId, callerName)
                        .putExtra(extra, true),
                )
                finish()
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.rgb(0x21, 0x21, 0x21))
            addView(TextView(context).apply { text = callerName; textSize = 28f; setTextColor(Color.WHITE) })
            addView(TextView(context).apply {
                text = if (callType == "video") "Video call" else "Audio call"
                setTextColor(Color.LTGRAY)
            })
            addView(answerButton("Accept", Color.rgb(0x2E, 0x7D, 0x32), "pelnorex_call_accept"))
            addView(answerButton("Decline", Color.rgb(0xC6, 0x28, 0x28), "pelnorex_call_decline"))
        })
    }
}
