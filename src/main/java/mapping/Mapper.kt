/*
 * Names a java.util.function.Function from any value to any value Mapper.
 */
package mapping

typealias Mapper = java.util.function.Function<Any?, Any?>
