/*
 * Runs on whatever thread executes it: reads token and base URL from stored prefs, builds a JSON
 * body once, then posts it in a loop that ends at the first 2xx reply or when the attempts run
 * out.
 */
package tasks

import android.content.Context
import callsupport.PrefsHolder
import common.ErrorLogger
import org.json.JSONObject
import text.StringUtils
import java.net.HttpURLConnection
import java.net.URL

/**
 * Reports the answer to a call ("accept" or "reject") to the messaging backend: a POST with the stored token
 * to the stored base URL, tried up to [attempts] times until the backend takes it.
 */
class CallActionTask(val context: Context, val sessionId: String, val attempts: Int, val action: String) : Runnable {
    override fun run() {
        val prefs = PrefsHolder.get(context)
        val token = prefs.getString("token", null)
        val baseUrl = prefs.getString("base_url", null)
        // Without a token or a backend there is no one to tell.
        if (StringUtils.isBlank(token) || StringUtils.isBlank(baseUrl)) return
        // Built once and reused by every attempt, holding the keys sessionId and action.
        val body = JSONObject().put("sessionId", sessionId).put("action", action).toString().toByteArray()
        // With attempts of 0 or less the range is empty and nothing is sent; attempts follow each
        // other without a pause.
        for (attempt in 1..attempts) {
            try {
                // The blank check above has already returned on a null base_url, so !! does not
                // throw here; trimming trailing slashes keeps the path from doubling them.
                val conn = URL(baseUrl!!.trimEnd('/') + "/calls/action").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                // Each attempt waits at most 10 s to connect and 10 s for each read.
                conn.connectTimeout = 10_000
                conn.readTimeout = 10_000
                conn.doOutput = true
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.setRequestProperty("Content-Type", "application/json")
                conn.outputStream.use { it.write(body) }
                // Reading responseCode sends the request and waits for the status line.
                val code = conn.responseCode
                conn.disconnect()
                // A non-2xx status is not logged and simply moves on to the next attempt.
                if (code in 200..299) return
            } catch (e: Exception) {
                // Timeouts and I/O errors are logged with the attempt number and the loop goes on;
                // after the last attempt run returns without any signal to the caller.
                ErrorLogger.logError(e, "call action $action, attempt $attempt: ", "CallActionTask")
            }
        }
    }
}
