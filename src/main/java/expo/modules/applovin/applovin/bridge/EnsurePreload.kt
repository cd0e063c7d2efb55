package expo.modules.applovin.applovin.bridge

import expo.modules.applovin.core.types.EnsurePreloadLimitError
import expo.modules.kotlin.exception.CodedException

/**
 * On-demand preload of one pool.
 *
 * Translates [EnsurePreloadLimitError] -> `ensure_preload_limit` and
 * [IllegalArgumentException] -> `invalid_request`.
 */
internal suspend fun AppLovinModule.ensurePreload(args: Array<Any?>) {
    val poolStr = args[0] as String
    // Any Number is accepted and truncated by toInt (toLong), e.g. 3.7 becomes 3.
    val batchSize = (args[1] as Number).toInt()
    val rateLimitPerMin = (args[2] as Number?)?.toLong()

    val pool = parsePoolOrThrow(poolStr)

    // Only these two exception types are translated; any other exception propagates unchanged.
    try {
        graph.ensurePreloaded(pool, batchSize, rateLimitPerMin)
    } catch (e: EnsurePreloadLimitError) {
        throw CodedException("ensure_preload_limit", e.message ?: "limit exceeded", e)
    } catch (e: IllegalArgumentException) {
        throw CodedException("invalid_request", e.message ?: "invalid argument", e)
    }
}
