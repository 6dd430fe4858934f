package requests

import processing.ImagePacket

/** A packet to encode at a JPEG quality of 1 to 100. */
class QualityPacket(val packet: ImagePacket, val jpegQuality: Int)
