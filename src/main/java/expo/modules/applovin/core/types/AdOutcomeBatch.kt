/*
 * Summary of one batch load: the handles obtained, the count requested, the outcome, the first
 * error and the time taken.
 */
package expo.modules.applovin.core.types

import expo.modules.applovin.core.ads.AdHandle

data class AdOutcomeBatch<H : AdHandle>(
    val loaded: List<H>,
    val requested: Int,
    val outcome: FetchOutcome,
    val primaryError: AdError.Load?,
    val durationMs: Long,
) {
    /**
     * For example, 3 requested with 1 loaded gives 2.
     */
    val failedCount: Int get() = requested - loaded.size
}
