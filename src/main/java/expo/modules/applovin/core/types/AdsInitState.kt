/*
 * Sealed states of ad initialization; only Failed carries data, the AdError.Init behind it.
 */
package expo.modules.applovin.core.types

sealed interface AdsInitState {
    data object Pending : AdsInitState
    data object Consent : AdsInitState
    data object WaitingPools : AdsInitState
    data object Ready : AdsInitState
    data class Failed(val error: AdError.Init) : AdsInitState
}
