/*
 * One shared instance whose random() hands out Random.Default on every call.
 */
package random

import kotlin.random.Random

/** The shared source of random ids. */
class RandomIds private constructor() {
    fun random(): Random = Random.Default

    companion object {
        val instance = RandomIds()
    }
}
