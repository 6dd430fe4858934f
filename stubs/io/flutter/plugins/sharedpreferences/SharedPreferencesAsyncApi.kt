// Stand-in for the shared_preferences Flutter plugin's generated SharedPreferencesAsyncApi (no registry here serves it): only the codec getter called.
package io.flutter.plugins.sharedpreferences

/**
 * The plugin's SharedPreferencesAsyncApi is an interface of preference calls; this object declares
 * none of them.
 */
object SharedPreferencesAsyncApi {
    class Codec

    /** The plugin's message codec; each call builds a new one. */
    @JvmStatic
    fun k(): Any = Codec()
}
