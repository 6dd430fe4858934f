/*
 * Models the use cases a feature group is bound with, names AutoCloseable and android.media.Image
 * as resources, and defines the encode error that carries a numeric code plus its cause.
 */
package usecase

import features.GroupableFeature

/** The features a group must hold and the use cases it is bound with. */
class FeatureGroupSpec(val requiredFeatures: Set<GroupableFeature>, val useCases: List<FeatureItem>)

/** A bound use case. */
open class FeatureItem

class PreviewFeature : FeatureItem()

class VideoFeature : FeatureItem()

class ImageCaptureFeature : FeatureItem()

typealias ClosableResource = AutoCloseable

typealias ImageProxyResource = android.media.Image

class ImageEncodeException(val code: Int, message: String, cause: Throwable) : Exception(message, cause)
