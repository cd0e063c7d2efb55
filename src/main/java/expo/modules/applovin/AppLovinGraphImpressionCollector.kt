/*
 * Reacts to ad events from the shared graph: an Impression from a native pool whose response id
 * has no active handle makes that pool evict the ad and refill.
 */
package expo.modules.applovin

import android.util.Log
import expo.modules.applovin.core.types.AdEvent
import expo.modules.applovin.core.types.AdType
import kotlinx.coroutines.flow.FlowCollector

/** Impression нативного объявления без активного handle: вытесняем его из пула и дозаполняем. */
internal class AppLovinGraphImpressionCollector(
    private val graph: AppLovinGraph,
) : FlowCollector<AdEvent> {
    override suspend fun emit(value: AdEvent) {
        if (value !is AdEvent.Impression) return
        val responseId = value.responseId
        val poolId = value.pool
        val cfg = graph.poolMetadata[poolId]
        // A null cfg, meaning a pool without metadata, also returns here, because null is not
        // AdType.Native.
        if (cfg?.type !is AdType.Native) return
        if (graph.activeHandles.containsKey(responseId)) return
        val p = graph._pools[poolId] ?: return
        Log.i(
            "ExpoAdmob",
            "lateImpression: handle=$responseId not in activeHandles, evicting from pool $poolId",
        )
        p.evictAndRefill(responseId)
    }
}
