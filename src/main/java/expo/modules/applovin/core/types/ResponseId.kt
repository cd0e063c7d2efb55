/*
 * Inline wrapper for a response identifier; require rejects blank strings with
 * IllegalArgumentException.
 */
package expo.modules.applovin.core.types

@JvmInline
value class ResponseId(val value: String) {
    init { require(value.isNotBlank()) { "ResponseId must not be blank" } }
}
