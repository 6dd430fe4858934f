// Stand-in for the obfuscated io.sentry.hints.j, which no Sentry jar holds: the instance of a kind (used by
// ContentHolder.get), and the builder of one stream config (used by CameraConfigSupplier).
package io.sentry.hints

import resolution.QualityLevel
import resolution.ResolutionSize
import resolution.StreamConfig
import resolution.SurfaceSpecs

class j(val kind: Int) {
    companion object {
        @JvmStatic
        fun d(level: QualityLevel, size: ResolutionSize, spec: SurfaceSpecs): StreamConfig = StreamConfig(level, size, spec)
    }
}
