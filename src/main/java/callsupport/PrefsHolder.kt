package callsupport

import android.content.Context
import android.content.SharedPreferences

/** The app's native preferences: foreground stamp, pending call, background-message settings. */
object PrefsHolder {
    @JvmStatic
    fun get(context: Context): SharedPreferences =
        context.getSharedPreferences("pelnorex_native", Context.MODE_PRIVATE)
}
