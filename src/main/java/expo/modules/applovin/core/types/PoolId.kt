/*
 * Inline wrapper for a pool identifier; require rejects blank strings with
 * IllegalArgumentException.
 */
package expo.modules.applovin.core.types

@JvmInline
value class PoolId(val value: String) {
    init { require(value.isNotBlank()) { "PoolId must not be blank" } }
}
