/*
 * Declares success/failure callbacks, a transform that turns a value into a PendingResult, a
 * helper for finished results and a holder for a future's completer.
 */
package futures

import async.PendingResult
import completion.Completer
import java.util.concurrent.CompletableFuture

interface ResultCallback {
    fun onSuccess(result: Any?)
    fun onFailure(e: Throwable)
}

interface AsyncTransform {
    fun apply(input: Any?): PendingResult
}

object FutureUtils {
    /**
     * Completed at creation, so anyone waiting on it gets value at once.
     */
    @JvmStatic
    fun immediate(value: Any?): PendingResult = CompletableFuture.completedFuture(value)
}

/** A future whose result the completer handed to it sets. */
class ListFuture {
    var completer: Completer? = null
}
