package imaging

import exif.ExifReader

/** The Exif metadata of an image. */
class ExifData(val exif: ExifReader)
