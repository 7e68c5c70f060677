// Stand-in for the Expo modules runtime's Promise, which settles the JavaScript promise of an
// AsyncFunction. The host waits on it with await().
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

class Promise {
    private val result = CompletableFuture<Any?>()

    fun resolve(value: Any?) {
        result.complete(value)
    }

    fun reject(code: String, message: String?, cause: Throwable?) {
        result.completeExceptionally(CodedException(code, message, cause))
    }

    /** The host's side: the resolved value, or the rejection thrown as a CodedException. */
    fun await(timeoutMillis: Long = 5000): Any? =
        try {
            result.get(timeoutMillis, TimeUnit.MILLISECONDS)
        } catch (e: ExecutionException) {
            throw e.cause ?: e
        }
}
