/*
 * Sends every ad event to two shared flows. The first replays the last 16 events to each new
 * subscriber, and the second delivers only events emitted after a subscriber joins.
 */
package expo.modules.applovin.core.bus

import expo.modules.applovin.core.types.AdEvent
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow

class EventBus {
    private val _flow = MutableSharedFlow<AdEvent>(
        replay = 16,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<AdEvent> = _flow.asSharedFlow()

    private val _flowLive = MutableSharedFlow<AdEvent>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val eventsLive: SharedFlow<AdEvent> = _flowLive.asSharedFlow()

    fun emit(event: AdEvent) {
        // With DROP_OLDEST, tryEmit never suspends: a full buffer drops its oldest event, so emit
        // can be called from code outside a coroutine.
        _flow.tryEmit(event)
        _flowLive.tryEmit(event)
    }

    /**
     * Counts only collectors of the replaying flow, not those of eventsLive.
     */
    val subscriptionCount: StateFlow<Int> get() = _flow.subscriptionCount
}
