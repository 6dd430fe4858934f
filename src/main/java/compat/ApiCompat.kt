package compat

import android.app.Activity
import android.app.KeyguardManager
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent

/** Platform calls of API 26 and later, kept apart so callers gate them on the version. */
object ApiCompat {
    @JvmStatic
    fun startForegroundService(context: Context, intent: Intent) {
        context.startForegroundService(intent)
    }

    @JvmStatic
    fun dismissKeyguard(keyguardManager: KeyguardManager, activity: Activity) {
        keyguardManager.requestDismissKeyguard(activity, null)
    }

    @JvmStatic
    fun preparePipBuilder(): PictureInPictureParams.Builder = PictureInPictureParams.Builder()
}
