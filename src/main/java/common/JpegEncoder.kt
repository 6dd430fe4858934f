package common

import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import codec.EncodeFailedException
import usecase.ImageProxyResource
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

object JpegEncoder {
    /**
     * Encodes a YUV_420_888 image within cropRect through the platform's YuvImage (which takes NV21), and
     * records the rotation as the JPEG's Exif orientation.
     */
    @JvmStatic
    @Throws(EncodeFailedException::class)
    fun yuvToJpeg(image: ImageProxyResource, cropRect: Rect, quality: Int, rotation: Int): ByteArray {
        val w = image.width
        val h = image.height
        val nv21 = ByteArray(w * h * 3 / 2)
        // Copies rows x cols samples of a plane into nv21 from index start, step apart
        fun copy(plane: Image.Plane, rows: Int, cols: Int, start: Int, step: Int) {
            val buffer = plane.buffer
            val rowStride = plane.rowStride
            val pixelStride = plane.pixelStride
            var i = start
            for (row in 0 until rows) for (col in 0 until cols) {
                nv21[i] = buffer.get(row * rowStride + col * pixelStride)
                i += step
            }
        }
        val (y, u, v) = image.planes
        copy(y, h, w, 0, 1)
        // NV21 follows the luma with one V,U pair for each 2x2 block
        copy(v, h / 2, w / 2, w * h, 2)
        copy(u, h / 2, w / 2, w * h + 1, 2)
        val out = ByteArrayOutputStream()
        if (!YuvImage(nv21, ImageFormat.NV21, w, h, null).compressToJpeg(cropRect, quality, out)) {
            throw EncodeFailedException("YuvImage could not encode the image")
        }
        val jpeg = out.toByteArray()
        return jpeg.copyOf(2) + exifOrientation(rotation) + jpeg.copyOfRange(2, jpeg.size)
    }

    // An APP1 segment, to follow start-of-image, whose one Exif tag is Orientation (0x0112, a SHORT), big-endian
    private fun exifOrientation(rotation: Int): ByteArray {
        val orientation = when (rotation) { 90 -> 6; 180 -> 3; 270 -> 8; else -> 1 }
        return ByteBuffer.allocate(36).putShort(0xFFE1.toShort()).putShort(34).put("Exif\u0000\u0000".toByteArray())
            .putInt(0x4D4D002A).putInt(8).putShort(1).putShort(0x0112).putShort(3).putInt(1)
            .putShort(orientation.toShort()).putShort(0).putInt(0).array()
    }
}
