/*
 * Collects platform MIME type constants, two string lists built from CameraConfigSupplier groups
 * 13 and 14, and the empty CodecMap used when a dynamic range has no codecs.
 */
package mediacodec

import android.media.MediaFormat
import app.media.CameraConfigSupplier

object CodecMimeTypes {
    const val HEVC = MediaFormat.MIMETYPE_VIDEO_HEVC
    const val AV1 = MediaFormat.MIMETYPE_VIDEO_AV1
    const val H263 = MediaFormat.MIMETYPE_VIDEO_H263
    const val MPEG4 = MediaFormat.MIMETYPE_VIDEO_MPEG4
    const val VP9 = MediaFormat.MIMETYPE_VIDEO_VP9
    const val OPUS = MediaFormat.MIMETYPE_AUDIO_OPUS

    // Audio types muxable with the video types of output format 0 (group 13) and 1 (group 14).
    @Suppress("UNCHECKED_CAST")
    val VIDEO_TYPES = lazy(CameraConfigSupplier(13)::invoke) as Lazy<List<String>>

    /**
     * Built by the supplier on the first read of value and then kept; lazy's default mode is
     * synchronized, so racing threads still run the supplier once.
     */
    @Suppress("UNCHECKED_CAST")
    val AUDIO_TYPES = lazy(CameraConfigSupplier(14)::invoke) as Lazy<List<String>>

    /** No codecs for any output format. */
    fun defaultMap(): CodecMap = CodecMap(emptyMap())
}
