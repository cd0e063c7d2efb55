/*
 * Time spans and retry tuning values used inside the module; all are internal, so code outside the
 * module cannot read them.
 */
package expo.modules.applovin.core

import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours

internal val EXPIRATION_TTL: Duration = 1.hours

/**
 * 3_600_000 ms is one hour, the same span as EXPIRATION_TTL.
 */
internal const val SIMPLE_POOL_TTL_MS: Long = 3_600_000L

internal const val SIMPLE_POOL_BASE_DELAY_MS: Long = 10_000L

internal const val SIMPLE_POOL_MULTIPLIER: Double = 2.0

internal const val SIMPLE_POOL_MAX_DELAY_MS: Long = 300_000L

internal const val SIMPLE_POOL_JITTER_RATIO: Double = 0.2

internal const val SIMPLE_POOL_MAX_RETRIES: Int = 10
