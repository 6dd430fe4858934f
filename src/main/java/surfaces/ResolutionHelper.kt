/*
 * Builds stream combinations step by step: addPair appends two streams to the current combination,
 * and addAndStartNext stores it in the outer list and returns a fresh one to fill next.
 */
package surfaces

import resolution.QualityLevel
import resolution.ResolutionList
import resolution.ResolutionSize
import resolution.StreamConfig
import resolution.SurfaceSpecs

object ResolutionHelper {
    /** Appends [config], then the stream of [level], [size] and [spec]. */
    fun addPair(list: ResolutionList, config: StreamConfig, level: QualityLevel, size: ResolutionSize, spec: SurfaceSpecs) {
        list.add(config)
        list.add(StreamConfig(level, size, spec))
    }

    /** Appends the finished [current] combination to [lists] and returns a new, empty one. */
    fun addAndStartNext(lists: MutableList<ResolutionList>, current: ResolutionList): ResolutionList {
        lists.add(current)
        // A new list, so later appends never change the combination just stored.
        return ResolutionList()
    }
}
