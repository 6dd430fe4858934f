/*
 * Names the platform ExifInterface ExifReader, the type Exif metadata is read through.
 */
package exif

typealias ExifReader = android.media.ExifInterface
