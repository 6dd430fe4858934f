/*
 * Robolectric tests for CameraConfigSupplier, which returns a value for a group number when
 * invoked: constants, new objects on each call, codec tables per dynamic range, ordered stream
 * combinations, the fallback for out-of-range groups, and the backported-fix aliases parsed from a
 * system property.
 */
package app.media

import android.os.Handler
import android.os.Looper
import codecs.CodecNames
import defaults.DefaultSupplier
import fixes.BackportedFixes
import mediacodec.CodecMap
import mediacodec.CodecMimeTypes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemProperties
import quirks.BackportedFixSupplier
import resolution.QualityLevel.PRIV
import resolution.QualityLevel.YUV
import resolution.ResolutionSize
import resolution.ResolutionSize.*
import resolution.StreamConfig
import resolution.SurfaceSpecs
import unnamed.FallbackSupplier

@RunWith(RobolectricTestRunner::class)
class CameraConfigSupplierTest {
    /**
     * Builds a new supplier and invokes it on every call, so calling twice shows whether a group
     * returns fresh objects.
     */
    private fun get(group: Int) = CameraConfigSupplier(group)()

    /**
     * Maps sizes to private streams with DEFAULT specs, in the order given.
     */
    private fun priv(vararg sizes: ResolutionSize) = sizes.map { StreamConfig(PRIV, it, SurfaceSpecs.DEFAULT) }

    /**
     * The override must come before the aliases read, since BackportedFixes parses the property
     * lazily on first access and each call builds a new instance.
     */
    private fun aliases(raw: String): Set<Int> {
        ShadowSystemProperties.override("ro.build.backported_fixes.alias_bitset.long_list", raw)
        return BackportedFixes().aliases
    }

    @Test
    fun constantsAndFreshValues() {
        // Group 2 is a constant Int.
        assertEquals(33554432, get(2))
        // Group 3 gives an id of at least 65536, and a second call gives a different one.
        val id = get(3) as Int
        assertTrue(id >= 65536)
        assertNotEquals(id, get(3))
        // Group 15 builds a new Handler on the main looper each time.
        val handler = get(15) as Handler
        assertEquals(Looper.getMainLooper(), handler.looper)
        assertNotSame(handler, get(15))
        assertTrue(get(0) is BackportedFixSupplier)
        assertTrue(get(1) is FallbackSupplier)
        // Groups just below 0 and just above 19 both fall back to DefaultSupplier.
        for (group in listOf(-1, 20)) assertTrue(get(group) is DefaultSupplier)
        // Groups 4 to 11 each create a new, non-null object on every call.
        for (group in 4..11) {
            val codec = get(group)
            assertNotNull(codec)
            assertNotSame(codec, get(group))
        }
        // Group 18 compares the brand with exact case: the lower-case spelling gives true, the
        // capitalized one false.
        ShadowBuild.setBrand("google")
        assertEquals(true, get(18))
        ShadowBuild.setBrand("Google")
        assertEquals(false, get(18))
    }

    @Test
    fun group12MapsEachDynamicRangeToItsCodecs() {
        val ranges = get(12) as Map<*, *>
        // Keys come in CodecNames declaration order, so the map keeps insertion order.
        assertEquals(CodecNames.entries, ranges.keys.toList())
        val mp4 = listOf("audio/mp4a-latm", "audio/3gpp", "audio/amr-wb")
        val webm = listOf("audio/vorbis", "audio/opus")
        // Output format 0 pairs each video type with the three mp4 audio types and format 1 with
        // the two webm ones; format 1 is left out when it is null.
        fun codecs(format0: List<String>, format1: List<String>? = null) = CodecMap(
            listOfNotNull(0 to format0.associateWith { mp4 }, format1?.let { 1 to it.associateWith { webm } }).toMap(),
        )
        val mp4Video = listOf("video/hevc", "video/3gpp", "video/mp4v-es")
        assertEquals(
            codecs(listOf("video/avc", "video/mp4v-es", "video/3gpp", "video/hevc", "video/av01"),
                listOf("video/x-vnd.on2.vp8", "video/x-vnd.on2.vp9")),
            ranges[CodecNames.SDR],
        )
        assertEquals(codecs(mp4Video), ranges[CodecNames.HLG])
        assertEquals(codecs(mp4Video, listOf("video/x-vnd.on2.vp9")), ranges[CodecNames.HDR10])
        // HDR10_PLUS keeps only two mp4 video types, and both Dolby Vision ranges get the empty
        // default map.
        assertEquals(codecs(listOf("video/hevc", "video/3gpp")), ranges[CodecNames.HDR10_PLUS])
        assertEquals(CodecMimeTypes.defaultMap(), ranges[CodecNames.DOLBY_VISION_10_BIT])
        assertEquals(CodecMimeTypes.defaultMap(), ranges[CodecNames.DOLBY_VISION_8_BIT])
    }

    @Test
    fun groups16And17ListStreamCombinationsInOrder() {
        val s1080 = S1080P_16_9
        // Order matters: the single 1080p and 720p streams come first, then 1080p paired with
        // larger sizes and itself, then 720p pairings, then the two 4:3 pairs.
        assertEquals(
            listOf(priv(s1080), priv(S720P_16_9), priv(s1080, MAXIMUM_16_9), priv(s1080, UHD),
                priv(s1080, S1440P_16_9), priv(s1080, s1080), priv(S720P_16_9, MAXIMUM_16_9), priv(S720P_16_9, UHD),
                priv(S720P_16_9, s1080), priv(X_VGA, MAXIMUM_4_3), priv(S1080P_4_3, MAXIMUM_4_3)),
            get(16),
        )
        // The last combination of group 17 has three streams, a YUV 1080p stream between two
        // private ones.
        assertEquals(
            listOf(priv(s1080, s1080), priv(s1080, S1440P_16_9), priv(s1080, UHD),
                priv(s1080) + StreamConfig(YUV, s1080, SurfaceSpecs.DEFAULT) + priv(s1080)),
            get(17),
        )
    }

    @Test
    fun backportedFixesHoldTheSetBitsOfThePropertyLongs() {
        // The property is comma-separated longs, and bit i of the n-th long is alias 64n+i: "5"
        // sets bits 0 and 2, and "1" as the second long sets bit 0, which is alias 64.
        assertEquals(setOf(0, 2, 64), aliases("5,1"))
    }

    @Test
    fun aliasParsingStopsAtFirstNonNumberAndEmptyOrZeroGivesNone() {
        // Parsing stops at x, so the later 1 is never read and alias 64 is absent.
        assertEquals(setOf(0, 2), aliases("5,x,1"))
        // An empty property and a zero long both yield no aliases.
        assertEquals(emptySet<Int>(), aliases(""))
        assertEquals(emptySet<Int>(), aliases("0"))
    }
}
