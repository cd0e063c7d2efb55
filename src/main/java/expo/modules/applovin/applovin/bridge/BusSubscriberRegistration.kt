/*
 * Sends the graph's cached events to Expo first and then streams its live bus events, all from one
 * job launched in the caller's scope. Each event is serialized by the module's eventSerializer, so
 * that serializer must be set before invoke runs.
 */
package expo.modules.applovin.applovin.bridge

import android.util.Log
import expo.modules.applovin.AppLovinGraph
import expo.modules.applovin.core.types.AdEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Registers the graph-bus collector to Expo's `sendEvent`.
 *
 * Replays the cached initTiming and pool-created events first, then
 * forwards live bus events via `Dispatchers.Main.immediate`.
 * Skips `ConsentInfo` events.
 */
internal class BusSubscriberRegistration(
    private val graph: AppLovinGraph,
    private val module: AppLovinModule,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // UNDISPATCHED runs this body on the calling thread until its first suspension, and the
        // job is a child of scope, so cancelling scope stops the live collection.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            graph.snapshotInitTiming()?.let { event ->
                withContext(Dispatchers.Main.immediate) {
                    module.sendEvent(
                        module.eventSerializer.jsName(event),
                        module.eventSerializer.serialize(event),
                    )
                }
            }
            // Pool-created events follow the init-timing event, in snapshot order.
            graph.snapshotPoolCreatedEvents().forEach { event ->
                withContext(Dispatchers.Main.immediate) {
                    module.sendEvent(
                        module.eventSerializer.jsName(event),
                        module.eventSerializer.serialize(event),
                    )
                }
            }
            // Collection starts only after both replays finish, so cached events reach JS before
            // any live event, and this keeps the job suspended until the flow completes.
            graph.bus.eventsLive.collect { event ->
                if (event is AdEvent.ConsentInfo) return@collect
                withContext(Dispatchers.Main.immediate) {
                    module.sendEvent(
                        module.eventSerializer.jsName(event),
                        module.eventSerializer.serialize(event),
                    )
                }
            }
        }
        // This count is read right after launch returns, so it shows whether the collector has
        // subscribed yet, which depends on whether the body suspended before reaching collect.
        Log.i(
            "ExpoApplovin",
            "OnCreate: bus subscriber registered, subscriptionCount=${graph.bus.subscriptionCount.value}",
        )
    }
}
