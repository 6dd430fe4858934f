/*
 * Wraps the platform call that lets a PendingIntent's activity start from the background,
 * returning what that call returns so options can be chained.
 */
package options

import android.app.ActivityOptions

object ActivityOptionsHelper {
    /** From API 34 a start from the background must opt in to be allowed. */
    @JvmStatic
    fun setPendingIntentBackgroundActivityStartMode(options: ActivityOptions): ActivityOptions =
        options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
}
