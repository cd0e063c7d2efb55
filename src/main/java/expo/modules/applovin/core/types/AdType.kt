/*
 * Closed set of four ad formats.
 */
package expo.modules.applovin.core.types

sealed interface AdType {
    data object Interstitial : AdType
    data object Rewarded : AdType
    data object AppOpen : AdType
    data object Native : AdType
}
