/*
 * Defines the packet an image travels through the pipeline in, carrying Exif, format, size, crop,
 * rotation, sensor transform and capture result, and names Runnable PendingAction.
 */
package processing

import android.graphics.Matrix
import android.graphics.Rect
import android.util.Size
import imaging.ExifData

/** An image (data is the image, or its encoded bytes) with what the pipeline knows of it. */
class ImagePacket(val data: Any, val exif: ExifData?, val format: Int, val size: Size, val cropRect: Rect, val rotationDegrees: Int,
                  val sensorToBufferTransform: Matrix, val captureResult: Any?)

typealias PendingAction = Runnable
