// Stand-in for the video_player Flutter plugin's generated AndroidVideoPlayerApi (no registry here serves it): only the codec getter called.
package io.flutter.plugins.videoplayer

/**
 * The plugin's AndroidVideoPlayerApi is an interface of player calls; this object declares none of
 * them.
 */
object AndroidVideoPlayerApi {
    class Codec

    /** The plugin's message codec; each call builds a new one. */
    @JvmStatic
    fun g(): Any = Codec()
}
