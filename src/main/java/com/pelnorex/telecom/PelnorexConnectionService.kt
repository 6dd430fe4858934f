package com.pelnorex.telecom

import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import app.calls.PelnorexConnection
import java.util.concurrent.ConcurrentHashMap

/** Creates the Telecom connection of each incoming call that the app adds through its self-managed account. */
class PelnorexConnectionService : ConnectionService() {
    override fun onCreateIncomingConnection(account: PhoneAccountHandle?, request: ConnectionRequest): Connection {
        val extras = request.extras
        val sessionId = extras.getString("pelnorex_incoming_call") ?: ""
        val connection = PelnorexConnection(
            applicationContext,
            sessionId,
            extras.getString("pelnorex_caller_name") ?: "",
            extras.getString("pelnorex_call_type") ?: "audio",
            extras.getString("pelnorex_caller_id") ?: "",
        )
        connection.connectionProperties = Connection.PROPERTY_SELF_MANAGED
        connection.setAddress(request.address, TelecomManager.PRESENTATION_ALLOWED)
        connection.setCallerDisplayName(connection.callerName, TelecomManager.PRESENTATION_ALLOWED)
        connection.setRinging()
        if (sessionId.isNotEmpty()) connections[sessionId] = connection
        return connection
    }

    companion object {
        /** sessionId -> its connection, until reject or disconnect removes it. */
        @JvmField
        val connections = ConcurrentHashMap<String, PelnorexConnection>()
    }
}
