// Stand-in for CameraX's IncorrectJpegMetadataQuirk (androidx.camera is not served here): its presence in a
// camera.QuirkList marks a device whose JPEG buffers need trimming.
package androidx.camera.core.internal.compat.quirk

/**
 * Has no members and implements no Quirk, unlike CameraX's class of this name.
 */
class IncorrectJpegMetadataQuirk
