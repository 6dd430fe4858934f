package codecs

/** The dynamic ranges that codec tables are kept for. */
enum class CodecNames { SDR, HLG, HDR10, HDR10_PLUS, DOLBY_VISION_10_BIT, DOLBY_VISION_8_BIT }
