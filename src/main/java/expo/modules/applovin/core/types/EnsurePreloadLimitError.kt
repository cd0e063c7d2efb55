/*
 * Message-only exception; catching IllegalArgumentException also catches it, as it is a subclass.
 */
package expo.modules.applovin.core.types

class EnsurePreloadLimitError(message: String) : IllegalArgumentException(message)
