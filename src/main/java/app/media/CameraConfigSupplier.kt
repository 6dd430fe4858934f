/*
 * Hands out one configuration value per group id through a no-argument invoke(), to callers that
 * take a Function0. Some groups return ready-made constants or lists, some build new objects on
 * every call, and one reads a system property at call time. Among them are tables of codec MIME
 * types for each dynamic-range profile, ordered stream-size combinations and a set of
 * backported-fix bit indices. Any id not listed yields a new DefaultSupplier.
 */
package app.media

import common.CodecMatcher
import random.RandomIds
import codecs.CodecNames
import resolution.QualityLevel
import resolution.ResolutionList
import resolution.ResolutionSize
import resolution.StreamConfig
import resolution.SurfaceSpecs
import io.flutter.plugins.imagepicker.ImagePickerApi
import io.flutter.plugins.sharedpreferences.SharedPreferencesApi
import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApi
import io.flutter.plugins.urllauncher.UrlLauncherApi
import io.flutter.plugins.videoplayer.AndroidVideoPlayerApi
import io.flutter.plugins.videoplayer.VideoPlayerInstanceApi
import io.sentry.flutter.SentryFlutterPlugin
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.BitSet
import kotlin.jvm.functions.Function0
import mediacodec.CodecMap
import mediacodec.CodecMimeTypes
import fixes.BackportedFixes
import surfaces.ResolutionHelper
import surfaces.ResolutionTable
import text.StringUtils
import unnamed.FallbackSupplier
import quirks.BackportedFixSupplier
import defaults.DefaultSupplier

/**
 * Supplies one of several values, selected by [groupId].
 */
class CameraConfigSupplier(val groupId: Int) : Function0<Any?> {

    /**
     * Always selects group 19, the backported-fix bit reader.
     */
    constructor(fixes: BackportedFixes) : this(19)

    /**
     * Nothing is cached: each call rebuilds its value, so groups 0, 1, 12, 15, 16 and 17 return a
     * new object every time.
     */
    override fun invoke(): Any? {
        return when (groupId) {
            0 -> BackportedFixSupplier()
            1 -> FallbackSupplier()
            2 -> 33554432
            // As with the standard Random classes the bound is exclusive, so the result lies from
            // 65536 up to 2147418111 + 65536 = 2147483647, which is Int.MAX_VALUE, and never
            // overflows.
            3 -> RandomIds.instance.random().nextInt(2147418112) + 65536
            4 -> ImagePickerApi.g()
            5 -> SharedPreferencesApi.e()
            6 -> SharedPreferencesAsyncApi.k()
            7 -> UrlLauncherApi.c()
            8 -> AndroidVideoPlayerApi.g()
            9 -> VideoPlayerInstanceApi.j()
            10 -> SentryFlutterPlugin.a()
            11 -> SentryFlutterPlugin.b()
            12 -> {
                // Outer keys 0 and 1 each get their own inner map, created on demand by getOrPut.
                // Key 0 is registered against VIDEO_TYPES and key 1 against AUDIO_TYPES.
                val sdrCodecs = LinkedHashMap<Int, MutableMap<String, List<String>>>()
                CodecMatcher(0, sdrCodecs.getOrPut(0) { LinkedHashMap() }).register(
                    listOf(
                        "video/avc",
                        "video/mp4v-es",
                        "video/3gpp",
                        CodecMimeTypes.HEVC,
                        CodecMimeTypes.AV1,
                        CodecMimeTypes.H263,
                        CodecMimeTypes.MPEG4,
                    ),
                    CodecMimeTypes.VIDEO_TYPES.value,
                )
                CodecMatcher(1, sdrCodecs.getOrPut(1) { LinkedHashMap() }).register(
                    listOf("video/x-vnd.on2.vp8", CodecMimeTypes.VP9),
                    CodecMimeTypes.AUDIO_TYPES.value,
                )
                // Profiles in insertion order: SDR, HLG, HDR10, HDR10+, then the two Dolby Vision
                // entries. The Dolby Vision entries take CodecMimeTypes.defaultMap() instead of a
                // built map.
                val sdr = CodecNames.SDR to CodecMap(sdrCodecs)

                // HLG fills only key 0, with the same three MIME types that HDR10 uses.
                val hlgCodecs = LinkedHashMap<Int, MutableMap<String, List<String>>>()
                CodecMatcher(0, hlgCodecs.getOrPut(0) { LinkedHashMap() }).register(
                    listOf(CodecMimeTypes.HEVC, CodecMimeTypes.H263, CodecMimeTypes.MPEG4),
                    CodecMimeTypes.VIDEO_TYPES.value,
                )
                val hlg = CodecNames.HLG to CodecMap(hlgCodecs)

                val hdr10Codecs = LinkedHashMap<Int, MutableMap<String, List<String>>>()
                CodecMatcher(0, hdr10Codecs.getOrPut(0) { LinkedHashMap() }).register(
                    listOf(CodecMimeTypes.HEVC, CodecMimeTypes.H263, CodecMimeTypes.MPEG4),
                    CodecMimeTypes.VIDEO_TYPES.value,
                )
                CodecMatcher(1, hdr10Codecs.getOrPut(1) { LinkedHashMap() }).register(
                    listOfNotNull(CodecMimeTypes.VP9),
                    CodecMimeTypes.AUDIO_TYPES.value,
                )
                val hdr10 = CodecNames.HDR10 to CodecMap(hdr10Codecs)

                // HDR10+ has only key 0, with two MIME types and no key 1.
                val hdr10PlusCodecs = LinkedHashMap<Int, MutableMap<String, List<String>>>()
                CodecMatcher(0, hdr10PlusCodecs.getOrPut(0) { LinkedHashMap() }).register(
                    listOf(CodecMimeTypes.HEVC, CodecMimeTypes.H263),
                    CodecMimeTypes.VIDEO_TYPES.value,
                )
                mapOf(
                    sdr,
                    hlg,
                    hdr10,
                    CodecNames.HDR10_PLUS to CodecMap(hdr10PlusCodecs),
                    CodecNames.DOLBY_VISION_10_BIT to CodecMimeTypes.defaultMap(),
                    CodecNames.DOLBY_VISION_8_BIT to CodecMimeTypes.defaultMap(),
                )
            }
            13 -> listOf("audio/mp4a-latm", "audio/3gpp", "audio/amr-wb")
            14 -> listOf("audio/vorbis", CodecMimeTypes.OPUS)
            // A new Handler on the main looper is built on each call.
            15 -> Handler(Looper.getMainLooper())
            // Two single-stream lists come first, one at 1080p and one at 720p, both 16:9. Then
            // come the lists from ResolutionTable.between, appended in the order written: 1080p
            // pairs, 720p pairs, then the 4:3 ranges.
            16 -> {
                val list = ArrayList<ResolutionList>()
                val priv = QualityLevel.PRIV
                val s1080 = ResolutionSize.S1080P_16_9
                val spec = SurfaceSpecs.DEFAULT
                val single1080p = ResolutionList()
                single1080p.add(StreamConfig(priv, s1080, spec))
                list.add(single1080p)
                val single720p = ResolutionList()
                single720p.add(StreamConfig(priv, ResolutionSize.S720P_16_9, spec))
                list.add(single720p)
                list.addAll(ResolutionTable.between(ResolutionSize.S1080P_16_9, ResolutionSize.MAXIMUM_16_9))
                list.addAll(ResolutionTable.between(ResolutionSize.S1080P_16_9, ResolutionSize.UHD))
                list.addAll(ResolutionTable.between(ResolutionSize.S1080P_16_9, ResolutionSize.S1440P_16_9))
                // Both bounds here are 1080p 16:9.
                list.addAll(ResolutionTable.between(ResolutionSize.S1080P_16_9, ResolutionSize.S1080P_16_9))
                list.addAll(ResolutionTable.between(ResolutionSize.S720P_16_9, ResolutionSize.MAXIMUM_16_9))
                list.addAll(ResolutionTable.between(ResolutionSize.S720P_16_9, ResolutionSize.UHD))
                list.addAll(ResolutionTable.between(ResolutionSize.S720P_16_9, ResolutionSize.S1080P_16_9))
                list.addAll(ResolutionTable.between(ResolutionSize.X_VGA, ResolutionSize.MAXIMUM_4_3))
                list.addAll(ResolutionTable.between(ResolutionSize.S1080P_4_3, ResolutionSize.MAXIMUM_4_3))
                list
            }
            17 -> {
                val list = ArrayList<ResolutionList>()
                val priv = QualityLevel.PRIV
                val s1080 = ResolutionSize.S1080P_16_9
                val spec = SurfaceSpecs.DEFAULT
                val first = ResolutionList()
                // The first list is seeded through ResolutionHelper.addPair with a PRIV 1080p
                // config and the same level, size and spec.
                ResolutionHelper.addPair(first, StreamConfig(priv, s1080, spec), priv, s1080, spec)
                // The list to fill next is whatever ResolutionHelper.addAndStartNext returns for
                // the result list and first.
                val second = ResolutionHelper.addAndStartNext(list, first)
                second.add(StreamConfig(priv, s1080, spec))
                second.add(StreamConfig(priv, ResolutionSize.S1440P_16_9, spec))
                list.add(second)
                val third = ResolutionList()
                third.add(StreamConfig(priv, s1080, spec))
                third.add(StreamConfig(priv, ResolutionSize.UHD, spec))
                list.add(third)
                val fourth = ResolutionList()
                fourth.add(StreamConfig(priv, s1080, spec))
                // The fourth list pairs a PRIV 1080p stream with a YUV 1080p stream through
                // addPair.
                ResolutionHelper.addPair(
                    fourth,
                    StreamConfig(QualityLevel.YUV, s1080, spec),
                    priv,
                    s1080,
                    spec,
                )
                list.add(fourth)
                list
            }
            18 -> {
                val brand = Build.BRAND
                // A case-sensitive, exact match against Build.BRAND.
                brand == "google"
            }
            19 -> {
                // Stays empty when reflection fails or the property is unset.
                var raw = ""
                try {
                    val systemProperties = Class.forName("android.os.SystemProperties")
                    val get = systemProperties.getMethod("get", String::class.java, String::class.java)
                    // Read through reflection, because SystemProperties is not public SDK API.
                    raw = get.invoke(systemProperties, "ro.build.backported_fixes.alias_bitset.long_list", "") as String
                } catch (_: Exception) {
                }
                val parts = StringUtils.split(raw, charArrayOf(','))
                val longs = mutableListOf<Long>()
                // Parsing stops at the first entry that is not a number.
                for (part in parts) {
                    try {
                        longs.add(part.toLong())
                    } catch (_: NumberFormatException) {
                        break
                    }
                }
                // Each long becomes 64 bits, with bit 0 as the lowest bit of the first long. For
                // [5], binary 101, the result is {0, 2}.
                val bitset = BitSet.valueOf(longs.toLongArray())
                val size = bitset.size()
                // size() is 0 when no longs were parsed; the early return then leaves invoke with
                // an empty set.
                if (size == 0) return emptySet<Int>()
                // The bit set's size is used only as a capacity hint for the result set.
                buildSet(size) {
                    var i = bitset.nextSetBit(0)
                    while (i >= 0) {
                        add(i)
                        // Stops before i + 1 could overflow past Int.MAX_VALUE.
                        if (i == Int.MAX_VALUE) break
                        i = bitset.nextSetBit(i + 1)
                    }
                }
            }
            else -> DefaultSupplier()
        }
    }
}
