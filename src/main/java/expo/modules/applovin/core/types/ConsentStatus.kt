/*
 * Four consent states, where Unknown stands apart from NotRequired, Required and Obtained.
 */
package expo.modules.applovin.core.types

enum class ConsentStatus {
    Unknown,
    NotRequired,
    Required,
    Obtained
}
