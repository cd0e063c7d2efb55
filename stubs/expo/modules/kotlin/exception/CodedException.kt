// Stand-in for the Expo modules core host (not served by any reachable registry): an exception that
// rejects a JS call with a [code], written from this project's callers.
package expo.modules.kotlin.exception

/**
 * Only the explicit-code constructor exists here, whereas Expo's class can also derive the code
 * from the subclass name.
 */
open class CodedException(val code: String, message: String?, cause: Throwable? = null) : Exception(message, cause)
