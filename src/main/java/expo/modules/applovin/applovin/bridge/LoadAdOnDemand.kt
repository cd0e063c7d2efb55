package expo.modules.applovin.applovin.bridge

import android.util.Log
import expo.modules.kotlin.exception.CodedException

/**
 * Force-fetches one pool on demand. While the pools are not configured yet
 * the request is skipped with a debug log.
 */
internal suspend fun AppLovinModule.loadAdOnDemand(args: Array<Any?>) {
    val poolStr = args[0] as String
    val pool = parsePoolOrThrow(poolStr)
    // Parsing runs first, so bad names throw even before configuration; unknown_pool is raised
    // only once pools are configured.
    if (!graph.hasPoolsConfig) {
        Log.d("ExpoApplovin", "loadAd: pools not configured yet, skip pool='$poolStr'")
        return
    }
    val q = graph.pools[pool]
        ?: throw CodedException("unknown_pool", "unknown pool '$poolStr'")
    q.fetchOnDemand()
}
