package common

import access.UnsupportedGroupException
import android.os.Build
import android.util.Log
import app.camera.ContentHolder
import atomic.AtomicRef
import camera.CameraInfoRegistry
import features.GroupableFeature
import grouping.ResolvedFeatures
import usecase.FeatureGroupSpec
import usecase.FeatureItem
import usecase.VideoFeature

object Atomics {
    @JvmStatic
    fun atomic(initial: Any?): AtomicRef = AtomicRef(initial)
}

object UseCaseChecks {
    @JvmStatic
    fun isVideoCapture(useCase: FeatureItem): Boolean = useCase is VideoFeature
}

object ResultChecks {
    /** A step resumed with a failed Result rethrows its exception. */
    @JvmStatic
    fun throwOnFailure(result: Any?) {
        if (result is Result<*>) result.getOrThrow()
    }
}

object GroupSupportChecks {
    /** Throws when a feature of the group lacks a use case it needs, or when the camera cannot run the group together. */
    @JvmStatic
    fun verify(registry: CameraInfoRegistry, spec: FeatureGroupSpec, group: ResolvedFeatures) {
        for (feature in group.features) {
            val missing = ContentHolder.findMissingUseCase(feature as GroupableFeature, spec.useCases)
            if (missing != null) {
                throw IllegalArgumentException("$feature requires ${missing.required}")
            }
        }
        if (registry.groups.none { it.containsAll(group.features) }) {
            throw UnsupportedGroupException("The camera cannot run ${group.features} together")
        }
    }
}

object Logger {
    @JvmStatic
    fun debug(tag: String, message: String) {
        val t = tagFor(tag)
        if (isLoggable(Log.DEBUG, t)) {
            Log.d(t, message)
        }
    }

    // Log.isLoggable throws for tags longer than 23 characters before API 26.
    @JvmStatic
    fun tagFor(tag: String): String = if (Build.VERSION.SDK_INT < 26) tag.take(23) else tag

    @JvmStatic
    fun isLoggable(level: Int, tag: String): Boolean = Log.isLoggable(tag, level)
}
