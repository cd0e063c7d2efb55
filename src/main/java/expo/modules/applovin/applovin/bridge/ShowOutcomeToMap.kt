package expo.modules.applovin.applovin.bridge

import expo.modules.applovin.core.ads.ShowOutcome

/**
 * Converts a [ShowOutcome] into the result map.
 */
internal object ShowOutcomeToMap : (ShowOutcome) -> Map<String, Any?> {
    /**
     * A rewarded outcome yields earned true with its type and amount; the when has no else branch,
     * so every ShowOutcome case must be listed here.
     */
    override fun invoke(outcome: ShowOutcome): Map<String, Any?> = when (outcome) {
        is ShowOutcome.Rewarded -> mapOf(
            "earned" to true,
            "type" to outcome.type,
            "amount" to outcome.amount,
        )
        // A dismissal carries no reward, so the map has no type or amount keys.
        ShowOutcome.Dismissed -> mapOf("earned" to false)
    }
}
