package collectionutil

object FeatureSetUtils {
    @JvmStatic
    fun plus(set: Set<Any?>, elements: Iterable<Any?>): Set<Any?> = set + elements
}

object CollectionUtils {
    @JvmStatic
    fun sizeOrDefault(items: Iterable<*>, default: Int): Int = if (items is Collection<*>) items.size else default
}

object ListUtils {
    @JvmStatic
    fun distinct(items: Iterable<Any?>): List<Any?> = items.distinct()

    @JvmStatic
    fun plus(list: List<Any?>, element: Any?): List<Any?> = list + element
}

enum class EmptyFactory { INSTANCE }
