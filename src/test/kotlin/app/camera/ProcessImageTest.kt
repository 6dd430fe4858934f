/*
 * Tests ContentHolder's processImage over a QuirkList. A fake 16x16 image with an 8x8 crop and a
 * 90-degree rotation goes in as a QualityPacket, and the returned ImagePacket is checked for JPEG
 * bytes, format, size, crop, transform and Exif orientation. Every path, failures included, must
 * close the source image, and the YUV test installs ShadowJpegYuvImage so encoding works under
 * Robolectric.
 */
package app.camera

import android.graphics.Matrix
import android.graphics.Rect
import android.media.ExifInterface
import android.media.Image
import android.util.Size
import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk
import camera.QuirkList
import codec.EncodeFailedException
import imaging.ExifData
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import processing.ImagePacket
import requests.QualityPacket
import usecase.ImageEncodeException
import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ProcessImageTest {
    /**
     * Pixel stride 1 and a fixed row stride describe tightly packed rows; each getBuffer wraps the
     * array anew, so reading starts at position 0.
     */
    class Plane(private val bytes: ByteArray, private val row: Int) : Image.Plane() {
        override fun getRowStride() = row
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
    }

    /**
     * Square by construction, since height returns the width; closed records that processImage
     * released the image.
     */
    class FakeImage(private val w: Int, private vararg val planes: Plane) : Image() {
        var closed = false
        override fun getFormat() = 0
        override fun getWidth() = w
        override fun getHeight() = w
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Plane> = arrayOf(*planes)
        override fun close() { closed = true }
    }

    // 16x16 YUV_420_888: a luma ramp, flat chroma
    private fun yuv() = FakeImage(16, Plane(ByteArray(256) { it.toByte() }, 16), Plane(ByteArray(64), 8), Plane(ByteArray(64), 8))

    /**
     * Takes ints so marker values such as 0xFF can be written and then narrowed to signed bytes.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    /**
     * Exif starts from an empty stream, the crop Rect(4, 2, 12, 10) is 8x8 and the rotation is 90.
     */
    private fun process(image: Image, format: Int, quality: Int = 90, quirks: List<Any> = emptyList()) =
        ContentHolder(QuirkList(quirks), 0).processImage(QualityPacket(ImagePacket(image, ExifData(ExifInterface(ByteArrayInputStream(ByteArray(0)))),
            format, Size(16, 16), Rect(4, 2, 12, 10), 90, Matrix(), null), quality)) as ImagePacket

    @Test
    @Config(shadows = [ShadowJpegYuvImage::class])
    fun yuvIsEncodedToJpegWithinTheCropRect() {
        val image = yuv()
        val out = process(image, 35)
        assertTrue(image.closed)
        val jpeg = out.data as ByteArray
        val decoded = ImageIO.read(ByteArrayInputStream(jpeg))
        // 8x8 is the crop: 12-4 wide and 10-2 high.
        assertEquals(8 to 8, decoded.width to decoded.height)
        // Rotation 90 ends up as the Exif orientation tag ROTATE_90.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, out.exif!!.exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))
        assertEquals(256, out.format)
        assertEquals(Size(8, 8), out.size)
        // The output holds only the cropped pixels, so its crop rect covers all of it.
        assertEquals(Rect(0, 0, 8, 8), out.cropRect)
        val m = FloatArray(9).also { out.sensorToBufferTransform.getValues(it) }
        // The transform is shifted by minus the crop's top-left, (-4, -2), so sensor points land
        // in the cropped buffer.
        assertEquals(-4f to -2f, m[Matrix.MTRANS_X] to m[Matrix.MTRANS_Y])
        // Quality 5 gives fewer bytes than 90 from the same pixels, showing that the quality
        // reaches the encoder.
        assertTrue((process(yuv(), 35, quality = 5).data as ByteArray).size < jpeg.size)
    }

    @Test
    fun encodeFailureAndUnknownFormatsFailAndStillCloseTheImage() {
        val image = yuv()
        // Without the shadow the encode fails, and the failure comes back as ImageEncodeException
        // with EncodeFailedException as its cause.
        val e = assertThrows(ImageEncodeException::class.java) { process(image, 35) }
        assertTrue(e.cause is EncodeFailedException)
        assertTrue(image.closed)
        val other = yuv()
        // Format 17 is not handled and throws IllegalArgumentException, yet the image is still
        // closed.
        assertThrows(IllegalArgumentException::class.java) { process(other, 17) }
        assertTrue(other.closed)
    }

    @Test
    fun jpegBytesAreCopiedAndTrimmedOnlyUnderTheQuirk() {
        val quirk = listOf(IncorrectJpegMetadataQuirk())
        // An APP1 segment holding a thumbnail's start-of-image, then start-of-scan: kept whole
        val jpeg = bytes(0xFF, 0xD8, 0xFF, 0xE1, 0, 6, 0xFF, 0xD8, 0xFF, 0xD9, 0xFF, 0xDA, 0, 0, 0xFF, 0xD9)
        // The APP1 length 6 covers 00 06 FF D8 FF D9, so the inner FF D8 is skipped over and not
        // taken as a new start.
        assertArrayEquals(jpeg, process(FakeImage(0, Plane(jpeg, 0)), 4101, quirks = quirk).data as ByteArray)
        // Malformed segments: the bytes start at the later start-of-image, without the quirk they are copied as they are
        val junk = bytes(0x12, 0x34, 0x56, 0x78, 0xFF, 0xD8, 0xFF, 0xD9)
        // Under the quirk the four leading bytes are not a valid segment, so the output starts at
        // the FF D8 at offset 4.
        assertArrayEquals(bytes(0xFF, 0xD8, 0xFF, 0xD9), process(FakeImage(0, Plane(junk, 0)), 256, quirks = quirk).data as ByteArray)
        // Without the quirk the same bytes are copied unchanged.
        assertArrayEquals(junk, process(FakeImage(0, Plane(junk, 0)), 256).data as ByteArray)
        val noLaterStart = bytes(0xFF, 0xD8, 0x12, 0x34, 0x56, 0x78)
        // FF D8 at offset 0 with no later FF D8: even under the quirk the bytes are kept as they
        // are.
        assertArrayEquals(noLaterStart, process(FakeImage(0, Plane(noLaterStart, 0)), 256, quirks = quirk).data as ByteArray)
    }
}
