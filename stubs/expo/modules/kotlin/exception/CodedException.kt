// Stand-in for the Expo modules runtime's CodedException: an error with the code that a rejected
// promise carries to JavaScript.
package expo.modules.kotlin.exception

open class CodedException(
    val code: String?,
    message: String?,
    cause: Throwable? = null
) : Exception(message, cause)
