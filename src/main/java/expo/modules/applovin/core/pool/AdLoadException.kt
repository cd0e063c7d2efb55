/*
 * Load failure that carries a numeric code; the error message is also the exception message.
 */
package expo.modules.applovin.core.pool

class AdLoadException(
    val code: Int,
    val errorMessage: String,
) : Exception(errorMessage)
