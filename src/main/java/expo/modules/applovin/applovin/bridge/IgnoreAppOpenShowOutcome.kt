package expo.modules.applovin.applovin.bridge

import expo.modules.applovin.core.ads.ShowOutcome

/**
 * Discards the [ShowOutcome] callback.
 */
internal object IgnoreAppOpenShowOutcome : (ShowOutcome) -> Unit {
    /**
     * Every outcome, rewarded or dismissed, is dropped here.
     */
    override fun invoke(it: ShowOutcome) {
        // discarded — see kdoc on object
    }
}
