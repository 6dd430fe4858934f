/*
 * Declares a one-method provider whose get may return null.
 */
package provision

/** Gives a value when asked. */
interface InstanceProvider {
    fun get(): Any?
}
