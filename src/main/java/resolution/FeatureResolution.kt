/*
 * Models feature resolution: a needed-but-unbound use case, a supported outcome with its features,
 * and one shared unsupported constant.
 */
package resolution

import features.GroupableFeature
import grouping.ResolvedFeatures

/** The use cases (required) that a feature needs and that are not bound. */
class UseCaseRequirement(val required: String, val feature: GroupableFeature)

interface ResolutionResult

class ResolvedSupported(val group: ResolvedFeatures) : ResolutionResult

enum class ResolvedUnsupported : ResolutionResult { INSTANCE }
