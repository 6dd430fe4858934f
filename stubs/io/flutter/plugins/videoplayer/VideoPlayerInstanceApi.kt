// Stand-in for the video_player Flutter plugin's generated VideoPlayerInstanceApi (no registry here serves it): only the codec getter called.
package io.flutter.plugins.videoplayer

/**
 * The plugin's VideoPlayerInstanceApi is an interface of player calls; this object declares none
 * of them.
 */
object VideoPlayerInstanceApi {
    class Codec

    /** The plugin's message codec; each call builds a new one. */
    @JvmStatic
    fun j(): Any = Codec()
}
