package expo.modules.applovin.applovin.bridge

import expo.modules.applovin.core.ads.ShowOutcome

/**
 * Discards the [ShowOutcome] callback.
 */
internal object IgnoreInterstitialShowOutcome : (ShowOutcome) -> Unit {
    /**
     * Both Rewarded and Dismissed outcomes are dropped without effect.
     */
    override fun invoke(it: ShowOutcome) {
        // discarded — see kdoc on object
    }
}
