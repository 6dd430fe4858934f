/*
 * Robolectric tests for ContentHolder, which wraps one value, usually with an integer kind; the
 * same value type can behave differently under different kinds, as a provider does under 5 and 4.
 * The tests cover feature-group resolution, future and callback adapters, the capture state
 * machine, objects built from a context, ContentInfo access and listeners added by reflection, and
 * each one checks results or the exception thrown.
 */
package app.camera

import android.app.Activity
import android.content.ClipData
import android.content.ContentValues
import android.view.ContentInfo
import atomic.AtomicRef
import camera.CameraInfoRegistry
import completion.Completer
import featuretypes.*
import features.GroupableFeature
import futures.ListFuture
import lang.Done
import layoutinfo.LayoutConsumer
import mapping.Mapper
import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import resolution.*
import resume.Resumable
import sequencing.*
import stabilization.StabilizationMode.*
import storage.SchemaStore
import transport.EventContext
import usecase.*
import java.io.IOException
import java.util.function.Consumer

@RunWith(RobolectricTestRunner::class)
class ContentHolderTest {
    /**
     * fps and hdr use identity equality, so registry groups must hold these very instances, while
     * on equals any StabilizationFeature(ON).
     */
    private val fps = GroupableFeature(FeatureType.FPS_RANGE)
    private val hdr = GroupableFeature(FeatureType.DYNAMIC_RANGE)
    private val on = StabilizationFeature(ON)

    /**
     * Null means the given use cases already cover the feature; otherwise the text names what must
     * be bound.
     */
    private fun missing(feature: GroupableFeature, vararg useCases: FeatureItem) = ContentHolder.findMissingUseCase(feature, useCases.toList())?.required

    /**
     * Builds a holder over a registry of supported groups and resolves candidates in list order;
     * by default only a preview is bound and nothing is required.
     */
    private fun resolve(groups: List<Set<Any?>>, candidates: List<Any?>, useCases: List<FeatureItem> = listOf(PreviewFeature()), required: Set<GroupableFeature> = emptySet()) =
        ContentHolder(CameraInfoRegistry(groups), 0).resolveFeatureGroupByPriority(FeatureGroupSpec(required, useCases), ArrayList(candidates), 0, emptyList())

    /**
     * Throws ClassCastException if resolution came back unsupported, so each call also asserts
     * support.
     */
    private fun features(result: ResolutionResult) = (result as ResolvedSupported).group.features

    @Test
    fun findMissingUseCaseNamesWhatEachFeatureTypeNeeds() {
        val format = GroupableFeature(FeatureType.IMAGE_FORMAT)
        assertNull(missing(format, ImageCaptureFeature()))
        // IMAGE_FORMAT is met only by an image capture, DYNAMIC_RANGE by a video capture but not
        // by an image capture.
        assertEquals("IMAGE_CAPTURE", missing(format, PreviewFeature()))
        assertNull(missing(hdr, VideoFeature()))
        assertEquals("PREVIEW or VIDEO_CAPTURE", missing(hdr, ImageCaptureFeature()))
        assertNull(missing(fps, PreviewFeature()))
        // With nothing bound, PREVIEW stabilization names all three kinds that would do, while OFF
        // needs nothing.
        assertEquals("PREVIEW or VIDEO_CAPTURE or IMAGE_ANALYSIS", missing(StabilizationFeature(PREVIEW)))
        // ON is stricter than PREVIEW: a bound preview is not enough.
        assertEquals("VIDEO_CAPTURE", missing(on, PreviewFeature()))
        assertNull(missing(StabilizationFeature(OFF)))
        assertEquals("VIDEO_CAPTURE", missing(GroupableFeature(FeatureType.RECORDING_QUALITY), PreviewFeature()))
    }

    @Test
    fun resolveTakesTheFirstSupportedSetIncludeFirst() {
        // The second group holds both candidates, so the whole list is taken even though {fps}
        // alone is also supported.
        assertEquals(setOf(fps, hdr), features(resolve(listOf(setOf(fps), setOf(fps, hdr)), listOf(fps, hdr))))
        // The camera runs each alone, not both (UnsupportedGroupException): the earlier candidate wins
        assertEquals(setOf(fps), features(resolve(listOf(setOf(hdr), setOf(fps)), listOf(fps, hdr))))
    }

    @Test
    fun unsupportedSetsAreSkippedAndOtherFailuresPropagate() {
        val preview = StabilizationFeature(PREVIEW)
        // Both stabilization candidates are in the group, yet only the earlier ON is kept; the
        // bound video capture meets ON's requirement.
        assertEquals(setOf(on), features(resolve(listOf(setOf(on, preview)), listOf(on, preview), listOf(VideoFeature()))))
        // fps is in no group, so every set holding it is skipped and hdr is kept alone.
        assertEquals(setOf(hdr), features(resolve(listOf(setOf(hdr)), listOf(fps, hdr))))
        // ON needs a video capture (IllegalArgumentException from verify)
        assertEquals(emptySet<Any?>(), features(resolve(listOf(setOf(on)), listOf(on))))
        // A required feature that no group holds gives the shared unsupported constant, unlike the
        // empty supported set above.
        assertSame(ResolvedUnsupported.INSTANCE, resolve(listOf(setOf(fps)), emptyList(), required = setOf(hdr)))
        val notStabilization = GroupableFeature(FeatureType.VIDEO_STABILIZATION)
        // A plain GroupableFeature typed VIDEO_STABILIZATION is not a StabilizationFeature; the
        // failed cast is not treated as unsupported and escapes.
        assertThrows(ClassCastException::class.java) { resolve(listOf(setOf(notStabilization)), listOf(notStabilization)) }
    }

    @Test
    fun futuresAndCallbacks() {
        // Kind 8 applies the Mapper and hands back its result in a future: 2 maps to 3.
        assertEquals(3, ContentHolder(Mapper { (it as Int) + 1 }, 8).apply(2).get())
        val future = ListFuture()
        val completer = Completer()
        // Kind 9 gives the completer to the ListFuture; a second completer for the same future is
        // refused with IllegalStateException.
        ContentHolder(future, 9).setResult(completer)
        assertSame(completer, future.completer)
        assertThrows(IllegalStateException::class.java) { ContentHolder(future, 9).setResult(Completer()) }
        var runs = 0
        val action = ContentHolder(Runnable { runs++ }, 10)
        // Failure then success leaves runs at 1, so the Runnable ran on exactly one of the two
        // callbacks.
        action.onFailure(IOException())
        action.onSuccess(null)
        val closing = ContentHolder(AutoCloseable { runs += 10 }, 11)
        // Success leaves runs at 1, so kind 11 does not close then; the failure below closes it
        // and adds 10.
        closing.onSuccess(null)
        assertEquals(1, runs)
        closing.onFailure(IOException())
        assertEquals(11, runs)
        val contributions = ContentHolder(28)
        contributions.addContribution("a")
        // Kind 28 rejects null with NullPointerException and leaves the list holding only "a".
        assertThrows(NullPointerException::class.java) { contributions.addContribution(null) }
        assertEquals(listOf("a"), contributions.value)
    }

    @Test
    fun captureStateMovesPendingToCreatingOnceThenCreated() {
        val holder = ContentHolder(ConcurrentSequencer())
        // The sequencer's holder exposes an AtomicRef of the current CaptureState as its value.
        val state = holder.value as AtomicRef
        // Each resume starts a fresh continuation at step 1 and re-enters resumeState with result.
        fun resume(result: Any?) = ResumeContinuation(holder, object : Resumable {}).apply { label = 1 }.invokeSuspend(result)
        // A failed Result is rethrown and the state stays PENDING.
        assertThrows(IOException::class.java) { resume(Result.failure<Any?>(IOException())) }
        assertEquals(CaptureState.PENDING, state.value)
        // A normal resume moves PENDING to CREATING and finishes with Done.INSTANCE.
        assertSame(Done.INSTANCE, resume(Unit))
        assertEquals(CaptureState.CREATING, state.value)
        // The move happens once: resuming again from CREATING throws NullPointerException.
        assertThrows(NullPointerException::class.java) { resume(Unit) }
        holder.markCreated()
        assertEquals(CaptureState.CREATED, state.value)
        // markCreated works only from CREATING; on a fresh PENDING holder it throws
        // NullPointerException.
        assertThrows(NullPointerException::class.java) { ContentHolder(ConcurrentSequencer()).markCreated() }
    }

    @Test
    fun getGivesTheValueOrWhatItBuildsForTheContext() {
        val context = RuntimeEnvironment.getApplication()
        val provider = ContentHolder(context, 7)
        // Kind 7 returns the value it wraps.
        assertSame(context, provider.get())
        // Kinds 5 and 4 over the same provider build different objects: an EventContext around the
        // provider's context, then a SchemaStore.
        assertSame(context, (ContentHolder(provider, 5).get() as EventContext).context)
        val db = (ContentHolder(provider, 4).get() as SchemaStore).writableDatabase
        // A one-byte payload round trip shows the events table was created on first open.
        db.insert("events", null, ContentValues().apply { put("payload", byteArrayOf(7)) })
        db.query("events", arrayOf("payload"), null, null, null, null, null).use {
            assertTrue(it.moveToFirst())
            assertArrayEquals(byteArrayOf(7), it.getBlob(0))
        }
    }

    @Test
    fun contentInfoKind() {
        val clip = ClipData.newPlainText("label", "text")
        val info = ContentInfo.Builder(clip, ContentInfo.SOURCE_CLIPBOARD).setFlags(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT).build()
        // The one-argument constructor wraps a ContentInfo and reads each part straight from it.
        val holder = ContentHolder(info)
        assertEquals(listOf(clip, ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT, ContentInfo.SOURCE_CLIPBOARD, info),
            listOf(holder.getClip(), holder.getFlags(), holder.getSource(), holder.getContentInfo()))
        // toString puts the platform object's own text inside ContentInfoCompat{...}.
        assertEquals("ContentInfoCompat{$info}", holder.toString())
    }

    /**
     * A minimal component whose listener methods take a Consumer, so the test sees exactly which
     * object is registered.
     */
    class Component {
        val listeners = ArrayList<Consumer<Any?>>()
        fun addWindowLayoutInfoListener(activity: Activity, consumer: Consumer<Any?>) = listeners.add(consumer)
        /**
         * ArrayList.remove compares with equals, so only the very proxy that was added is removed.
         */
        fun removeWindowLayoutInfoListener(consumer: Consumer<Any?>) = listeners.remove(consumer)
    }

    @Test
    fun windowLayoutListenerAndWebSettings() {
        val component = Component()
        val got = ArrayList<Any?>()
        val holder = ContentHolder(javaClass.classLoader, 0)
        // The component receives a proxy, not the lambda; String::class fixes what accept casts
        // to.
        val subscription = holder.addWindowLayoutListener(component, String::class, Activity(), LayoutConsumer { got.add(it) })
        // Calling accept on the held proxy forwards "layout" to the lambda.
        component.listeners.single().accept("layout")
        assertEquals(listOf("layout"), got)
        subscription.unsubscribe()
        // Unsubscribing passed the same proxy back, so the list is empty again.
        assertTrue(component.listeners.isEmpty())
        var payments = false
        // Kind 0 over a WebSettingsBoundaryInterface forwards setPaymentRequestEnabled to it.
        ContentHolder(object : WebSettingsBoundaryInterface {
            override fun setPaymentRequestEnabled(enabled: Boolean) { payments = enabled }
        }, 0).setPaymentRequestEnabled(true)
        assertTrue(payments)
    }
}
