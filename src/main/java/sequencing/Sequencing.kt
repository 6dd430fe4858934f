/*
 * Defines the capture session states and the continuation that stores the value a suspended
 * ContentHolder step resumes with, then calls back into ContentHolder.resumeState.
 */
package sequencing

import app.camera.ContentHolder
import resume.Resumable

class ConcurrentSequencer

/** The steps of a capture session, in order. */
enum class CaptureState { PENDING, CREATING, CREATED }

/** The suspended state of ContentHolder.resumeState: the step reached (label) and the value it resumes with. */
class ResumeContinuation(private val holder: ContentHolder, val completion: Resumable) : Resumable {
    @JvmField
    var label = 0
    @JvmField
    var result: Any? = null

    // The high bit of label tells resumeState that this continuation re-enters it.
    fun invokeSuspend(result: Any?): Any? {
        this.result = result
        // For example, label 1 becomes 0x80000001, negative as an Int, while the step number stays
        // in the low bits.
        label = label or Int.MIN_VALUE
        return holder.resumeState(this)
    }
}
