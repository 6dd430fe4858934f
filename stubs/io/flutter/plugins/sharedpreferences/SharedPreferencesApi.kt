// Stand-in for the shared_preferences Flutter plugin's generated SharedPreferencesApi (no registry here serves it): only the codec getter called.
package io.flutter.plugins.sharedpreferences

/**
 * The plugin's SharedPreferencesApi is an interface of get, set and remove calls; this object
 * declares none of them.
 */
object SharedPreferencesApi {
    class Codec

    /** The plugin's message codec; each call builds a new one. */
    @JvmStatic
    fun e(): Any = Codec()
}
