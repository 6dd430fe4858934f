/*
 * Names a Consumer of any value, the callback type layout listeners take.
 */
package layoutinfo

typealias LayoutConsumer = java.util.function.Consumer<Any?>
