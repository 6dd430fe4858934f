// Stand-in for the url_launcher Flutter plugin's generated UrlLauncherApi (no registry here serves it): only the codec getter called.
package io.flutter.plugins.urllauncher

/**
 * The plugin's UrlLauncherApi is an interface with calls such as launchUrl; this object declares
 * none of them.
 */
object UrlLauncherApi {
    class Codec

    /** The plugin's message codec; each call builds a new one. */
    @JvmStatic
    fun c(): Any = Codec()
}
