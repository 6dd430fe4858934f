package common

import android.view.Window
import android.view.WindowManager

object WindowSecurity {
    /** FLAG_SECURE keeps the window out of screenshots and the recents preview. */
    @JvmStatic
    fun setSecureFlag(window: Window, secure: Boolean) {
        if (secure) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
