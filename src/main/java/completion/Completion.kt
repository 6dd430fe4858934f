/*
 * Gives CompletableFuture<Any?> the name Completer and declares a resolver that receives one.
 */
package completion

typealias Completer = java.util.concurrent.CompletableFuture<Any?>

interface FutureResolver {
    fun setResult(completer: Completer): Any?
}
