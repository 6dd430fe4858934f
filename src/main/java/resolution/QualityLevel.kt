package resolution

/** The stream's surface format: private (GPU) or YUV. */
enum class QualityLevel { PRIV, YUV }
