/*
 * Inline wrapper type for an ad unit id string.
 */
package expo.modules.applovin.core.types

@JvmInline
value class AdUnitId(val value: String) {
    /**
     * An id made only of whitespace fails at construction with IllegalArgumentException.
     */
    init {
        require(value.isNotBlank()) { "AdUnitId must not be blank" }
    }
}
