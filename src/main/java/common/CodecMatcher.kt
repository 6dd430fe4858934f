package common

/**
 * Fills the codec table of one output format: each video MIME type maps to the audio MIME types
 * it may be muxed with.
 */
class CodecMatcher(val outputFormat: Int, private val codecs: MutableMap<String, List<String>>) {

    fun register(videoMimes: List<String>, audioMimes: List<String>) {
        for (video in videoMimes) {
            codecs[video] = audioMimes
        }
    }
}
