/*
 * Replaces YuvImage's JPEG compression under Robolectric, so tests get real, decodable JPEG bytes
 * whose size follows the crop rect and whose length follows the quality.
 */
package app.camera

import android.graphics.Rect
import android.graphics.YuvImage
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.awt.image.BufferedImage
import java.io.OutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

/** Stands in for the device's JPEG encoder, which Robolectric lacks: encodes the NV21 luma within rect with javax.imageio. */
@Implements(YuvImage::class)
class ShadowJpegYuvImage {
    /**
     * The YuvImage being shadowed, whose data and width feed the copy.
     */
    @RealObject
    private lateinit var real: YuvImage

    @Implementation
    fun compressToJpeg(rect: Rect, quality: Int, stream: OutputStream): Boolean {
        val image = BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_BYTE_GRAY)
        for (y in 0 until rect.height()) for (x in 0 until rect.width()) {
            // NV21 puts one luma byte per pixel first, in rows of width; with Rect(4, 2, ...) on a
            // 16-wide image, pixel (0, 0) reads index 2*16+4 = 36, and the mask turns the signed
            // byte into 0..255.
            image.raster.setSample(x, y, 0, real.yuvData[(rect.top + y) * real.width + rect.left + x].toInt() and 0xFF)
        }
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        val param = writer.defaultWriteParam.apply {
            compressionMode = ImageWriteParam.MODE_EXPLICIT
            // ImageIO takes quality as 0..1, so 90 becomes 0.9.
            compressionQuality = quality / 100f
        }
        ImageIO.createImageOutputStream(stream).use {
            writer.output = it
            writer.write(null, IIOImage(image, null, null), param)
        }
        // Always reports success; a failing writer throws instead.
        return true
    }
}
