package resolution

/** One stream of a stream combination. */
data class StreamConfig(val level: QualityLevel, val size: ResolutionSize, val spec: SurfaceSpecs)
