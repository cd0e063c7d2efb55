/*
 * Wraps an app identifier; require throws IllegalArgumentException when the string is blank.
 */
package expo.modules.applovin.core.types

@JvmInline
value class AppId(val value: String) {
    init { require(value.isNotBlank()) { "AppId must not be blank" } }
}
