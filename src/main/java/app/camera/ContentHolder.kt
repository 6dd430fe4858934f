/*
 * Holds one payload in `value`, with an integer `kind` tag fixed at construction, and each method
 * casts `value` to the type it needs. Image requests enter through processImage, which picks
 * encodeYuvToJpeg or encodeWithoutExif by format and always closes the source image afterwards.
 * The capture-state holder starts at PENDING; resumeState moves it to CREATING and markCreated
 * then to CREATED, so they must run in that order. resolveFeatureGroupByPriority searches
 * include/exclude choices over candidate features and checks each result against the camera
 * registry held in `value`. The remaining members are thin accessors and forwarders over a
 * ContentInfo, future, mapper, class loader or settings object.
 */
package app.camera

import sequencing.ConcurrentSequencer
import sequencing.CaptureState
import sequencing.ResumeContinuation

import usecase.FeatureGroupSpec
import usecase.PreviewFeature
import usecase.VideoFeature
import usecase.FeatureItem
import usecase.ClosableResource
import usecase.ImageCaptureFeature
import usecase.ImageEncodeException
import usecase.ImageProxyResource

import camera.CameraInfoRegistry
import camera.QuirkList

import imaging.ExifData

import exif.ExifReader

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.util.Log
import android.util.Size
import android.view.ContentInfo
import android.widget.TextView

import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk

import attachment.Attachment
import tokens.Token

import java.io.ByteArrayInputStream
import java.io.IOException
import java.lang.reflect.Proxy
import java.util.Arrays
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import common.Atomics
import common.GroupSupportChecks
import common.UseCaseChecks
import common.ResultChecks
import common.Logger
import common.JpegEncoder

import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface

import lang.Done

import collectionutil.FeatureSetUtils
import collectionutil.CollectionUtils
import collectionutil.EmptyFactory
import collectionutil.ListUtils

import contentinfo.ContentInfoSource
import provision.InstanceProvider
import futures.ResultCallback
import futures.AsyncTransform
import futures.FutureUtils
import futures.ListFuture
import pipeline.ProcessingStep
import completion.FutureResolver
import completion.Completer
import checks.Checks
import async.PendingResult
import mapping.Mapper
import processing.ImagePacket
import processing.PendingAction
import requests.QualityPacket
import codec.EncodeFailedException
import access.UnsupportedGroupException
import features.GroupableFeature
import featuretypes.FeatureType
import featuretypes.StabilizationFeature
import stabilization.StabilizationMode
import grouping.UseCaseKind
import grouping.ResolvedFeatures
import resolution.UseCaseRequirement
import resolution.ResolutionResult
import resolution.ResolvedSupported
import resolution.ResolvedUnsupported
import atomic.AtomicRef
import transport.EventContext
import storage.SchemaStore
import suppliers.ValueSource
import widgets.TextViewHelper
import registry.EntryMap
import locks.MutexLock
import windowlayout.ConsumerHandler
import windowlayout.Subscription
import layoutinfo.LayoutConsumer
import resume.Resumable

class ContentHolder : ContentInfoSource, InstanceProvider, ResultCallback, ProcessingStep, AsyncTransform, FutureResolver {

    /**
     * Set once by a constructor and read by get, onFailure, onSuccess and toString to choose a
     * branch; other methods cast `value` without checking it, so a call on the wrong holder fails
     * with ClassCastException.
     */
    @JvmField
    val kind: Int
    /**
     * Its runtime type depends on which constructor ran, and it may be null for unlisted type
     * codes or an absent quirk.
     */
    @JvmField
    var value: Any?

    constructor(attachment: Attachment, token: Token) {
        // Only the attachment is stored; the token argument is not kept.
        this.kind = 27
        this.value = attachment
    }

    constructor(value: Any?, type: Int) {
        this.kind = type
        this.value = value
    }

    constructor(flag: Boolean) {
        this.kind = 22
        this.value = AtomicBoolean(flag)
    }

    /**
     * Only codes 1, 3, 6, 20 and 28 get a fresh object; any other code leaves `value` null. Code
     * 28 gives the list that addContribution appends to.
     */
    constructor(type: Int) {
        this.kind = type
        this.value = when (type) {
            1 -> {
                EmptyFactory.INSTANCE
            }
            3 -> {
                EntryMap()
            }
            6 -> {
                MutexLock()
            }
            20 -> {
                AtomicInteger(0)
            }
            28 -> {
                ArrayList<Any?>(9)
            }
            else -> null
        }
    }

    /**
     * For code 29 this stores the quirk found in the list, or null if the list lacks it. Any other
     * code stores a nested holder built with 29, the shape encodeWithoutExif reads through
     * `value.value`.
     */
    constructor(quirks: QuirkList, type: Int) {
        this.kind = type
        this.value = when (type) {
            29 -> quirks.get(IncorrectJpegMetadataQuirk::class.java) as IncorrectJpegMetadataQuirk?
            else -> ContentHolder(quirks, 29)
        }
    }

    /**
     * The sequencer argument is not stored; the state starts at PENDING, the only state from which
     * resumeState can advance.
     */
    constructor(concurrentSequencer: ConcurrentSequencer) {
        this.kind = 2
        this.value = Atomics.atomic(CaptureState.PENDING)
    }

    constructor(view: TextView) {
        this.kind = 26
        this.value = TextViewHelper(view)
    }

    constructor(info: ContentInfo) {
        this.kind = 13
        this.value = info
    }

    override fun getClip(): ClipData {
        return (value as ContentInfo).clip
    }

    /**
     * The mapper runs synchronously on the caller's thread, so an exception it throws reaches the
     * caller directly instead of producing a failed future.
     */
    override fun apply(input: Any?): PendingResult {
        return FutureUtils.immediate((value as Mapper).apply(input))
    }

    /**
     * `value` is cast before the null check, so a wrong payload fails first; a null contribution
     * throws before the list is touched.
     */
    fun addContribution(contribution: Any?) {
        val contributions = value as ArrayList<Any?>
        if (contribution == null) {
            throw NullPointerException("Set contributions cannot be null")
        }
        contributions.add(contribution)
    }

    @Throws(Exception::class)
    fun processImage(input: Any?): Any? {
        val request = input as QualityPacket
        val packet = request.packet
        try {
            val format = packet.format
            return when (format) {
                ImageFormat.YUV_420_888 -> encodeYuvToJpeg(request)
                // JPEG_R takes the same path as JPEG, and the incoming format is passed on
                // unchanged.
                ImageFormat.JPEG, ImageFormat.JPEG_R -> this.encodeWithoutExif(request, format)
                else -> throw IllegalArgumentException("Unexpected format: $format")
            }
        } finally {
            (packet.data as ImageProxyResource).close()
        }
    }

    override fun getFlags(): Int {
        return (value as ContentInfo).flags
    }

    override fun getContentInfo(): ContentInfo {
        return value as ContentInfo
    }

    /**
     * A second call fails the state check, so a future accepts only one completer. The returned
     * string is only a label.
     */
    override fun setResult(completer: Completer): Any? {
        val future = value as ListFuture
        Checks.checkState("The result can only set once!", future.completer == null)
        future.completer = completer
        return "ListFuture[$this]"
    }

    override fun getSource(): Int {
        return (value as ContentInfo).source
    }

    /**
     * Kind 5 reads a Context from a nested holder, kind 7 returns `value` itself, and any other
     * kind treats `value` as a ValueSource that supplies the Context.
     */
    override fun get(): Any? {
        return when (kind) {
            5 -> {
                val context = (value as ContentHolder).value as Context
                EventContext(context, io.sentry.util.i_2(5), io.sentry.hints.j(5))
            }
            7 -> value
            else -> {
                val context = (value as ValueSource).get() as Context
                SchemaStore(SchemaStore.SCHEMA_VERSION, context, "com.google.android.datatransport.events")
            }
        }
    }

    /**
     * Suspend-style state machine. A ResumeContinuation whose label has the sign bit set is a
     * resumption: the flag is cleared and the continuation reused. Otherwise a new continuation is
     * made. Label 1 advances the capture state, and labels other than 0 and 1 throw
     * IllegalStateException.
     */
    fun resumeState(c: Resumable): Any? {
        val continuation: ResumeContinuation
        // Int.MIN_VALUE is the sign bit. For example, label 0x80000001 passes this test and
        // becomes 1 after the subtraction.
        if (c is ResumeContinuation && (c.label and Int.MIN_VALUE) != 0) {
            c.label -= Int.MIN_VALUE
            continuation = c
        } else {
            continuation = ResumeContinuation(this, c)
        }
        val result = continuation.result

        return when (continuation.label) {
            0 -> {
                ResultChecks.throwOnFailure(result)
                throw NullPointerException()
            }
            1 -> {
                ResultChecks.throwOnFailure(result)
                // Succeeds only while the state is still PENDING, so a repeated call, or one after
                // markCreated, throws instead of returning Done.
                if ((value as AtomicRef).compareAndSet(CaptureState.PENDING, CaptureState.CREATING)) {
                    Done.INSTANCE
                } else {
                    throw NullPointerException()
                }
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    }

    /**
     * `value` must be a ClassLoader. A dynamic proxy implementing Consumer forwards its calls to
     * ConsumerHandler and is registered through reflection. The Subscription keeps the remove
     * method, the component and the same proxy instance, so removal passes the exact object that
     * was added. Reflection or class-loading failures propagate to the caller.
     */
    fun addWindowLayoutListener(component: Any, classRef: kotlin.reflect.KClass<*>, activity: Activity, consumer: LayoutConsumer): Subscription {
        val args = arrayOfNulls<Any>(2).apply {
            this[0] = activity
            this[1] = Proxy.newProxyInstance(value as ClassLoader, arrayOf(getConsumerClass()), ConsumerHandler(classRef, consumer))
        }
        component.javaClass.getMethod("addWindowLayoutInfoListener", Activity::class.java, getConsumerClass()).invoke(component, *args)
        val method = component.javaClass.getMethod("removeWindowLayoutInfoListener", getConsumerClass())
        return Subscription(method, component, args[1])
    }

    /**
     * Depth-first search that first includes candidates[index] and then excludes it, so earlier
     * candidates take priority. For candidates [A, B], the order tried is {A,B}, {A}, {B}, {},
     * each with the required features added, and the first supported set wins. In the worst case n
     * candidates mean 2^n leaf checks.
     */
    fun resolveFeatureGroupByPriority(spec: FeatureGroupSpec, candidates: ArrayList<Any?>, index: Int, selected: List<Any?>): ResolutionResult {
        if (index >= candidates.size) {
            val resolved = FeatureSetUtils.plus(spec.requiredFeatures, selected)
            val useCases = spec.useCases
            Logger.debug("DefaultFeatureGroupResolver", "getFeatureListResolvedByPriority: features = $resolved, useCases = $useCases")
            // sizeOrDefault only supplies the initial capacity and does not change the result.
            val types = ArrayList<Any?>(CollectionUtils.sizeOrDefault(resolved, 10))
            for (feature in resolved) {
                types.add((feature as GroupableFeature).featureType())
            }
            // A group may hold at most one feature of each type
            val typeIterator = ListUtils.distinct(types).iterator()
            // Each distinct type is counted across all features. For example, two features of
            // FPS_RANGE type give a count of 2 and make the whole set unsupported before any
            // camera checks run.
            while (typeIterator.hasNext()) {
                val type = typeIterator.next() as FeatureType
                val sameType = ArrayList<Any?>()
                for (feature in resolved) {
                    if ((feature as GroupableFeature).featureType() == type) {
                        sameType.add(feature)
                    }
                }
                if (sameType.size > 1) {
                    return ResolvedUnsupported.INSTANCE
                }
            }
            // Per-feature support is checked before the whole-group check, so a single unsupported
            // feature ends the search for this set without calling verify.
            val cameraRegistry = value as CameraInfoRegistry
            val group = ResolvedFeatures(resolved)
            for (feature in resolved) {
                val item = feature as GroupableFeature
                if (!item.isSupported(spec, cameraRegistry)) {
                    Logger.debug("CameraInfoInternal", "$item is not supported.")
                    return ResolvedUnsupported.INSTANCE
                }
            }
            try {
                GroupSupportChecks.verify(cameraRegistry, spec, group)
            } catch (e: Exception) {
                // Only these two exception types mean the group is unsupported. Any other
                // exception escapes the entire recursion, not just this branch.
                if (e !is IllegalArgumentException && e !is UnsupportedGroupException) {
                    throw e
                }
                val tag = Logger.tagFor("CameraInfoInternal")
                if (Logger.isLoggable(Log.DEBUG, tag)) {
                    Log.d(tag, "CameraInfoInternal.isResolvedFeatureGroupSupported failed", e)
                }
                return ResolvedUnsupported.INSTANCE
            }
            return ResolvedSupported(ResolvedFeatures(resolved))
        }
        val next = index + 1
        val result: ResolutionResult = resolveFeatureGroupByPriority(spec, candidates, next, ListUtils.plus(selected, candidates[index]))
        // A supported result from the include branch is returned at once, so the exclude branch is
        // explored only after the include branch fails.
        return if (result is ResolvedSupported) result else resolveFeatureGroupByPriority(spec, candidates, next, selected)
    }

    /**
     * Copies plane 0 into a byte array. When the nested holder has the quirk, leading bytes before
     * a JPEG start-of-image marker may be dropped. The packet's Exif must be non-null, because
     * `!!` throws otherwise.
     */
    fun encodeWithoutExif(request: QualityPacket, format: Int): ImagePacket {
        val packet = request.packet
        val image = packet.data as ImageProxyResource
        return if ((value as ContentHolder).value as IncorrectJpegMetadataQuirk? != null) {
            val planeProxy = image.getPlanes()[0]
            val buffer = planeProxy.buffer
            val capacity = buffer.capacity()
            val bytes = ByteArray(capacity)
            buffer.rewind()
            buffer.get(bytes)
            var start = 0
            var scanFound = false
            // Walk the segments after the start-of-image marker until start-of-scan
            var offset = 2
            // Each segment length is big-endian in bytes 2–3 after the marker and counts itself
            // but not the 2-byte marker, hence `+ 2`. For example, FF E1 00 10 at offset 2 moves
            // the walk to offset 20. A non-FF byte or fewer than 4 remaining bytes ends the walk
            // with scanFound false.
            while (offset + 4 <= capacity && bytes[offset] == 0xFF.toByte()) {
                if (bytes[offset + 1] == 0xDA.toByte()) {
                    scanFound = true
                    break
                } else {
                    val length = (bytes[offset + 2].toInt() and 0xFF shl 8) or (bytes[offset + 3].toInt() and 0xFF)
                    offset += length + 2
                }
            }
            if (!scanFound) {
                // Malformed segments: look for a later start-of-image marker
                start = -1
                var position = 2
                // The search starts at 2 so the marker at offset 0 is skipped. If no later marker
                // is found, start stays -1 and the full copy is kept.
                while (position + 1 < capacity) {
                    if (bytes[position] == 0xFF.toByte() && bytes[position + 1] == 0xD8.toByte()) {
                        start = position
                        break
                    }
                    position++
                }
            }
            val trimmed: ByteArray
            // When start is 0 because the scan was found, this still copies the bytes, and it cuts
            // at the buffer limit instead of its capacity.
            if (start != -1) {
                trimmed = Arrays.copyOfRange(bytes, start, buffer.limit())
            } else {
                trimmed = bytes
            }
            // Only the bytes differ from the input packet; the size, crop, rotation, transform and
            // capture result pass through unchanged.
            ImagePacket(trimmed, packet.exif!!, format, packet.size, packet.cropRect, packet.rotationDegrees, packet.sensorToBufferTransform, packet.captureResult)
        } else {
            val buffer = image.getPlanes()[0].buffer
            val bytes = ByteArray(buffer.capacity())
            buffer.rewind()
            buffer.get(bytes)
            ImagePacket(bytes, packet.exif!!, format, packet.size, packet.cropRect, packet.rotationDegrees, packet.sensorToBufferTransform, packet.captureResult)
        }
    }

    /**
     * getAndSet writes CREATED before the check, so the state becomes CREATED even when the throw
     * reports that the prior state was not CREATING. resumeState must have run first.
     */
    fun markCreated() {
        val state = value as AtomicRef
        if (AtomicRef.VALUE_UPDATER.getAndSet(state, CaptureState.CREATED) != CaptureState.CREATING) {
            throw NullPointerException()
        }
    }

    /**
     * Only kind 11 releases its resource on failure; for other kinds a failure has no effect here.
     */
    override fun onFailure(e: Throwable) {
        if (kind == 11) {
            (value as ClosableResource).close()
        }
    }

    /**
     * The cast to Void? fails for any non-null result. Kind 11 does nothing on success, while the
     * other kinds run the held action.
     */
    override fun onSuccess(result: Any?) {
        if (kind == 11) {
            val ignored = result as Void?
            return
        }
        val ignored = result as Void?
        (value as PendingAction).run()
    }

    fun setPaymentRequestEnabled(enabled: Boolean) {
        (value as WebSettingsBoundaryInterface).setPaymentRequestEnabled(enabled)
    }

    /**
     * Looks up the class by name through the held loader on every call; addWindowLayoutListener
     * calls it three times.
     */
    @Throws(ClassNotFoundException::class)
    fun getConsumerClass(): Class<*> {
        return (value as ClassLoader).loadClass("java.util.function.Consumer")
    }

    /**
     * Only kind 13 gets the ContentInfo text; other kinds fall back to the identity-based Object
     * string.
     */
    override fun toString(): String {
        if (kind == 13) {
            return "ContentInfoCompat{" + value as ContentInfo + "}"
        }
        return super.toString()
    }

    companion object {

        @JvmStatic
        fun findMissingUseCase(feature: GroupableFeature, useCases: List<FeatureItem>): UseCaseRequirement? {
            val hasImageCapture = useCases.any { it is ImageCaptureFeature }
            // This differs from hasStreaming only in that a VideoFeature alone does not count
            // here.
            val hasPreviewOrVideo = useCases.any { it is PreviewFeature || UseCaseChecks.isVideoCapture(it) }
            val hasStreaming = useCases.any { it is PreviewFeature || it is VideoFeature || UseCaseChecks.isVideoCapture(it) }
            val hasVideoCapture = useCases.any { UseCaseChecks.isVideoCapture(it) }
            // Names the use cases the feature needs when none of them is bound
            val required: String? = when (feature.featureType()) {
                FeatureType.IMAGE_FORMAT ->
                    if (hasImageCapture) null else UseCaseKind.IMAGE_CAPTURE.toString()
                FeatureType.DYNAMIC_RANGE ->
                    if (hasPreviewOrVideo) null else "${UseCaseKind.PREVIEW} or ${UseCaseKind.VIDEO_CAPTURE}"
                FeatureType.FPS_RANGE ->
                    if (hasStreaming) null else "${UseCaseKind.PREVIEW} or ${UseCaseKind.VIDEO_CAPTURE} or ${UseCaseKind.IMAGE_ANALYSIS}"
                FeatureType.VIDEO_STABILIZATION -> when ((feature as StabilizationFeature).mode) {
                    StabilizationMode.PREVIEW ->
                        if (hasStreaming) null else "${UseCaseKind.PREVIEW} or ${UseCaseKind.VIDEO_CAPTURE} or ${UseCaseKind.IMAGE_ANALYSIS}"
                    StabilizationMode.ON ->
                        if (hasVideoCapture) null else UseCaseKind.VIDEO_CAPTURE.toString()
                    else -> null
                }
                FeatureType.RECORDING_QUALITY ->
                    if (hasVideoCapture) null else UseCaseKind.VIDEO_CAPTURE.toString()
            }
            if (required != null) {
                return UseCaseRequirement(required, feature)
            }
            return null
        }

        @JvmStatic
        @Throws(ImageEncodeException::class)
        fun encodeYuvToJpeg(request: QualityPacket): ImagePacket {
            val packet = request.packet
            val image = packet.data as ImageProxyResource
            val cropRect = packet.cropRect
            val bytes: ByteArray
            try {
                bytes = JpegEncoder.yuvToJpeg(image, cropRect, request.jpegQuality, packet.rotationDegrees)
            } catch (e: EncodeFailedException) {
                throw ImageEncodeException(1, "Failed to encode the image to JPEG.", e)
            }
            val exif: ExifData
            try {
                val stream = ByteArrayInputStream(bytes)
                exif = ExifData(ExifReader(stream))
            } catch (e: IOException) {
                throw ImageEncodeException(0, "Failed to extract Exif from YUV-generated JPEG", e)
            }
            // The output describes the cropped image. For example, crop (100,50)–(740,530) gives
            // size 640×480, rect (0,0,640,480), and a transform shifted by (-100,-50) so sensor
            // points map into the cropped buffer.
            val size = Size(cropRect.width(), cropRect.height())
            val rect = Rect(0, 0, cropRect.width(), cropRect.height())
            val rotation = packet.rotationDegrees
            val transform = packet.sensorToBufferTransform
            // Android's Matrix copy constructor is used so the translation does not change the
            // input packet's transform.
            val matrix = Matrix(transform)
            matrix.postTranslate(-cropRect.left.toFloat(), -cropRect.top.toFloat())
            val captureResult = packet.captureResult
            return ImagePacket(bytes, exif, ImageFormat.JPEG, size, rect, rotation, matrix, captureResult)
        }
    }
}
