package camera

/** What the camera supports: the groups of features it can run together; a feature alone is supported when a group holds it. */
class CameraInfoRegistry(val groups: List<Set<Any?>>)

/** The quirks of this device. */
class QuirkList(private val quirks: List<Any>) {
    fun <T> get(type: Class<T>): T? = quirks.filterIsInstance(type).firstOrNull()
}
