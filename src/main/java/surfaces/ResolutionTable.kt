/*
 * Builds one two-stream combination of private surfaces through ResolutionHelper.addPair.
 */
package surfaces

import resolution.QualityLevel
import resolution.ResolutionList
import resolution.ResolutionSize
import resolution.StreamConfig
import resolution.SurfaceSpecs

object ResolutionTable {
    /** The combination of two private streams, [from] and [to]; equal sizes make a pair too. */
    fun between(from: ResolutionSize, to: ResolutionSize): List<ResolutionList> {
        val pair = ResolutionList()
        val spec = SurfaceSpecs.DEFAULT
        // The order is from then to, so between(S1080P_16_9, UHD) gives one list [PRIV 1080p, PRIV
        // UHD], both with DEFAULT specs.
        ResolutionHelper.addPair(pair, StreamConfig(QualityLevel.PRIV, from, spec), QualityLevel.PRIV, to, spec)
        return listOf(pair)
    }
}
