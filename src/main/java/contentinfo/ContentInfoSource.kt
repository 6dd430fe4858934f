/*
 * Declares getters for the parts of an android.view.ContentInfo; flags and source are the
 * platform's int constants.
 */
package contentinfo

import android.content.ClipData
import android.view.ContentInfo

/** Reads the parts of a platform ContentInfo. */
interface ContentInfoSource {
    fun getClip(): ClipData
    fun getFlags(): Int
    fun getContentInfo(): ContentInfo
    fun getSource(): Int
}
