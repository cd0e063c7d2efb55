/*
 * Result of showing a full-screen ad: either dismissed, or rewarded with a type and an amount.
 */
package expo.modules.applovin.core.ads

sealed interface ShowOutcome {
    data object Dismissed : ShowOutcome
    data class Rewarded(val type: String, val amount: Int) : ShowOutcome
}
