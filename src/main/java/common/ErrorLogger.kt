package common

import android.util.Log

object ErrorLogger {
    @JvmStatic
    fun logError(e: Throwable, prefix: String, tag: String) {
        Log.e(tag, prefix + e, e)
    }
}
