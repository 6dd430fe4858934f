package compat

import android.media.Ringtone

object RingtoneHelper {
    /** Ringtone.setLooping exists from API 28. */
    @JvmStatic
    fun setLooping(ringtone: Ringtone) {
        ringtone.isLooping = true
    }
}
