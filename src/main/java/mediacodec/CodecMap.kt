package mediacodec

/** Video MIME type -> the audio MIME types muxable with it, per output format. */
data class CodecMap(val formats: Map<Int, Map<String, List<String>>>)
