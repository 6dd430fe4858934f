package callsupport

import android.os.VibrationEffect

object VibrationHelper {
    /** Repeat index 0 loops the whole pattern until the vibrator is cancelled. */
    @JvmStatic
    fun createWaveform(pattern: LongArray): VibrationEffect = VibrationEffect.createWaveform(pattern, 0)
}
