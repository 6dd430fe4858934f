/*
 * Plays a looping ringtone and a vibration pattern for an incoming call from one process-wide
 * object, and tears both down again. start first tries MediaPlayer, falls back to a Ringtone if
 * that throws, and then vibrates. release clears the player, ringtone and vibrator fields that
 * both public methods share. stopAll also drops audio focus, resets the audio mode and stops the
 * default ringtone sounds. Both public methods are synchronized on the object, so a start and a
 * stop never interleave.
 */
package app.calls

import common.ErrorLogger
import compat.RingtoneHelper
import callsupport.PlayerErrorListener
import callsupport.VibrationHelper
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import com.pelnorex.backgroundmessages.PelnorexMessageForegroundService
import java.util.concurrent.atomic.AtomicBoolean

object CallRingtonePlayer {
    private const val TAG = "CallRingtonePlayer"

    /**
     * Guards against a second start while sound is already on. start sets it, and every early
     * return or failure in start clears it again, so a later start can retry. stopAll also clears
     * it.
     */
    private val ringing = AtomicBoolean(false)

    /**
     * Set only after MediaPlayer.start() succeeds; while it is set, ringtone stays null, because
     * the Ringtone fallback runs only when MediaPlayer setup threw.
     */
    private var mediaPlayer: MediaPlayer? = null

    /**
     * Fallback player, set only after play() has been called on it; release nulls it.
     */
    private var ringtone: Ringtone? = null

    /**
     * Held only so release can cancel the pattern later.
     */
    private var vibrator: Vibrator? = null

    /**
     * Best-effort vibration: a missing vibrator service returns quietly, and any exception is
     * logged and swallowed, so a vibration failure never stops the audio that start has already
     * begun.
     */
    private fun vibrate(context: Context) {
        try {
            val v: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                context.getSystemService(VibratorManager::class.java)?.defaultVibrator
            } else {
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
            if (v == null) return
            // Stored before vibrating so that release can still cancel it if the vibrate call
            // throws part-way.
            vibrator = v
            // Offsets in milliseconds: wait 0, buzz 800, pause 400, buzz 800, pause 400.
            val pattern = longArrayOf(0L, 800L, 400L, 800L, 400L)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationHelper.createWaveform(pattern))
            } else {
                // Repeat index 0 makes the legacy API loop the whole pattern from its start until
                // cancel() is called in release.
                @Suppress("DEPRECATION")
                v.vibrate(pattern, 0)
            }
        } catch (e: Exception) {
            ErrorLogger.logError(e, "vibrate: ", TAG)
        }
    }

    /**
     * Stops and frees whatever start left behind. Each step has its own try, so one failing call
     * does not skip the rest, and the fields are nulled even when stopping throws. It does not
     * touch audio focus or the audio mode; only stopAll does.
     */
    private fun release() {
        try {
            mediaPlayer?.apply {
                try {
                    // stop() is called only while playing; reset() and release() follow in that
                    // order.
                    if (isPlaying) stop()
                } catch (_: Exception) {
                }
                try {
                    reset()
                } catch (_: Exception) {
                }
                release()
            }
        } catch (_: Exception) {
        }
        mediaPlayer = null
        ringtone?.apply {
            try {
                stop()
            } catch (_: Exception) {
            }
        }
        ringtone = null
        vibrator?.apply {
            try {
                cancel()
            } catch (_: Exception) {
            }
        }
        vibrator = null
    }

    @Synchronized
    fun start(service: PelnorexMessageForegroundService) {
        // Only the caller that flips false to true goes on; any later call logs and returns until
        // the flag is cleared.
        if (!ringing.compareAndSet(false, true)) {
            Log.i(TAG, "already playing")
            return
        }
        // The application context is used, so the player does not keep the service itself alive.
        val ctx = service.applicationContext
        try {
            // Clears anything left over from an earlier run before new handles are made.
            release()

            // Falls back to the default notification sound. If both defaults are null, the flag is
            // reset and start returns with no sound and no vibration.
            val uri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                ?: run {
                    ringing.set(false)
                    return
                }

            // Becomes true only once the player has started and is stored; it decides whether the
            // Ringtone fallback runs.
            var playing = false
            var mp: MediaPlayer? = null
            try {
                mp = MediaPlayer()
                mp.setDataSource(ctx, uri)
                mp.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                mp.isLooping = true
                mp.setOnErrorListener(PlayerErrorListener(1))
                mp.prepare()
                mp.start()
                mediaPlayer = mp
                playing = true

                // Focus is requested with a null listener, to match the null passed to
                // abandonAudioFocus in stopAll. This comes after playing is set, so a focus
                // failure cannot trigger the fallback.
                try {
                    val am = ctx.getSystemService(AudioManager::class.java)
                    am?.requestAudioFocus(
                        null,
                        AudioManager.STREAM_RING,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
                    )
                } catch (_: Exception) {
                }
                Log.i(TAG, "MediaPlayer ringtone started")
            } catch (e: Exception) {
                Log.w(TAG, "MediaPlayer failed, Ringtone fallback: $e")
                mp?.release()
            }

            if (!playing) {
                // If no Ringtone can be made, the flag is reset and start returns without
                // vibrating.
                val r = RingtoneManager.getRingtone(ctx, uri)
                    ?: run {
                        ringing.set(false)
                        return
                    }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    RingtoneHelper.setLooping(r)
                }
                r.audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                r.play()
                ringtone = r
            }

            // Vibration starts on either audio path, after playback has begun.
            vibrate(ctx)
        } catch (e: Exception) {
            Log.w(TAG, "start failed: $e")
            ringing.set(false)
            release()
        }
    }

    /**
     * Safe to call when nothing is ringing. A null context releases only this object's handles and
     * skips the audio-manager and default-ringtone cleanup.
     */
    @Synchronized
    fun stopAll(context: Context?) {
        ringing.set(false)
        release()
        context?.apply {
            try {
                val am = applicationContext.getSystemService(AudioManager::class.java)
                am?.abandonAudioFocus(null)
                // The mode is reset only when it is still MODE_RINGTONE; any other mode is left as
                // it is.
                if (am != null && am.mode == AudioManager.MODE_RINGTONE) {
                    am.mode = AudioManager.MODE_NORMAL
                }
            } catch (_: Exception) {
            }
            try {
                // Best-effort stop of Ringtone objects for both default sounds; failures are
                // ignored.
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                    ?.let { RingtoneManager.getRingtone(applicationContext, it)?.stop() }
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                    ?.let { RingtoneManager.getRingtone(applicationContext, it)?.stop() }
            } catch (_: Exception) {
            }
        }
        Log.i(TAG, "stopAll")
    }
}
