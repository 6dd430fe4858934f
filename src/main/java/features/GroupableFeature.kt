/*
 * Tags a camera feature with a FeatureType; it is supported when some registry group contains it,
 * which for a plain instance means that very object, since only subclasses such as a data class
 * bring their own equals.
 */
package features

import camera.CameraInfoRegistry
import featuretypes.FeatureType
import usecase.FeatureGroupSpec

/** A camera feature that can be grouped with features of other types. */
open class GroupableFeature(private val type: FeatureType) {
    fun featureType(): FeatureType = type

    fun isSupported(spec: FeatureGroupSpec, registry: CameraInfoRegistry): Boolean = registry.groups.any { this in it }
}
