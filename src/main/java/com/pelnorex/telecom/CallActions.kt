package com.pelnorex.telecom

import android.telecom.DisconnectCause

/** Acts on the Telecom connection of a session when the call is answered or ended outside Telecom's UI. */
object CallActions {
    @JvmStatic
    fun accept(sessionId: String) {
        PelnorexConnectionService.connections[sessionId]?.setActive()
    }

    /** [code] is a DisconnectCause code; the connection is removed from the map and destroyed. */
    @JvmStatic
    fun endWithCode(code: Int, sessionId: String) {
        PelnorexConnectionService.connections.remove(sessionId)?.apply {
            setDisconnected(DisconnectCause(code))
            destroy()
        }
    }
}
