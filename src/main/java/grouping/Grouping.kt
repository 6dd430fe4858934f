/*
 * Names the kinds of use case and wraps a resolved feature set.
 */
package grouping

enum class UseCaseKind { PREVIEW, VIDEO_CAPTURE, IMAGE_CAPTURE, IMAGE_ANALYSIS }

class ResolvedFeatures(val features: Set<Any?>)
