package callsupport

import android.media.MediaPlayer
import android.util.Log

class PlayerErrorListener(val kind: Int) : MediaPlayer.OnErrorListener {
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        Log.w("CallRingtonePlayer", "player $kind error what=$what extra=$extra")
        return false
    }
}
