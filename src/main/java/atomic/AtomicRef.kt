package atomic

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

/** A reference that VALUE_UPDATER reads and swaps atomically. */
class AtomicRef(@Volatile @JvmField var value: Any?) {
    fun compareAndSet(expect: Any?, update: Any?): Boolean = VALUE_UPDATER.compareAndSet(this, expect, update)

    companion object {
        @JvmField
        val VALUE_UPDATER: AtomicReferenceFieldUpdater<AtomicRef, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(AtomicRef::class.java, Any::class.java, "value")
    }
}
