// Stand-in for the image_picker Flutter plugin's generated ImagePickerApi (no registry here serves it): only the codec getter called.
package io.flutter.plugins.imagepicker

/**
 * The plugin's ImagePickerApi is an interface declaring the picking calls; this object declares
 * none of them.
 */
object ImagePickerApi {
    class Codec

    /** The plugin's message codec; each call builds a new one. */
    @JvmStatic
    fun g(): Any = Codec()
}
