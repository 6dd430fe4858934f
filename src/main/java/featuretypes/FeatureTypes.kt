/*
 * Lists the kinds of groupable feature; a StabilizationFeature equals any other holding the same
 * mode.
 */
package featuretypes

import features.GroupableFeature
import stabilization.StabilizationMode

enum class FeatureType { IMAGE_FORMAT, DYNAMIC_RANGE, FPS_RANGE, VIDEO_STABILIZATION, RECORDING_QUALITY }

data class StabilizationFeature(val mode: StabilizationMode) : GroupableFeature(FeatureType.VIDEO_STABILIZATION)
