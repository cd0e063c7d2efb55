/*
 * Drives SimplePool on a TestScope's virtual time, with a fake SingleLoader, a settable Clock and
 * an EventBus whose events are recorded. Each fake load suspends for loadMs, then either throws
 * AdLoadException(-3) or returns a new H that it appends to made. Tests can therefore check which
 * handle take() returns and whether the pool destroyed it. advanceUntilIdle lets every pending
 * load and backoff finish, while advanceTimeBy and runCurrent stop at chosen instants to observe
 * loads in flight.
 */
package expo.modules.applovin.core.pool

import expo.modules.applovin.core.ads.AdHandle
import expo.modules.applovin.core.bus.EventBus
import expo.modules.applovin.core.ports.Clock
import expo.modules.applovin.core.types.AdEvent
import expo.modules.applovin.core.types.PoolChangeReason
import expo.modules.applovin.core.types.PoolId
import expo.modules.applovin.core.types.ResponseId
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runCurrent
import kotlinx.datetime.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The pool's rules through [SimplePool] itself, on virtual time. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class SimplePoolTest {
    class H(n: Int) : AdHandle {
        override val poolId = PoolId("p")
        /**
         * Every handle reports epoch 0, yet made[3] is not expired in the first test, so the pool
         * measures age by its clock when it stores a handle, not by this value.
         */
        override val loadedAt = Instant.fromEpochMilliseconds(0)
        override val responseId = ResponseId("r$n")
        var destroyed = false
        override fun destroy() { destroyed = true }
    }

    /** Each load takes [loadMs]; the first [failures] throw a network error. */
    inner class Loader(private val loadMs: Long, private var failures: Int) : SingleLoader<H> {
        val made = mutableListOf<H>()
        var calls = 0
        var running = 0
        var maxRunning = 0
        override suspend fun load(): H {
            calls++
            val fail = failures-- > 0
            // running counts loads inside their delay, and maxRunning keeps the peak, which shows
            // how many loads overlapped.
            maxRunning = maxOf(maxRunning, ++running)
            delay(loadMs)
            running--
            if (fail) throw AdLoadException(-3, "offline")
            // Numbering starts at 1, so made[0] has responseId "r1".
            return H(made.size + 1).also { made += it }
        }
    }

    private val scope = TestScope()
    private val bus = EventBus()
    private var nowMs = 0L
    private val clock = object : Clock { override fun now() = Instant.fromEpochMilliseconds(nowMs) }
    private val events = mutableListOf<AdEvent>()

    init {
        // Unconfined, so each event lands in events as soon as it is emitted, without waiting for
        // the scheduler.
        scope.launch(UnconfinedTestDispatcher(scope.testScheduler)) { bus.eventsLive.collect { events += it } }
    }

    private fun pool(target: Int, loader: Loader) = SimplePool(PoolId("p"), target, loader, scope, bus, clock)
    private fun changes(reason: PoolChangeReason) = events.filterIsInstance<AdEvent.PoolChanged>().filter { it.reason == reason }

    @Test
    fun fillsToTargetRefillsAfterTakeAndExpiresAfterOneHour() {
        val loader = Loader(100, 0)
        val pool = pool(2, loader)
        scope.advanceUntilIdle()
        // Target 2 starts two loads at once.
        assertEquals(2, loader.calls)
        assertTrue(pool.isReady.value)

        assertSame(loader.made[0], pool.take())
        assertEquals(1, changes(PoolChangeReason.Acquired).size)
        scope.advanceUntilIdle()
        // Taking one ad starts one refill load, so calls goes from 2 to 3.
        assertEquals(3, loader.calls)

        nowMs = 3_600_000 // exactly one hour after loading: still handed out
        assertSame(loader.made[1], pool.take())
        scope.advanceUntilIdle() // refill loads made[3] at this hour
        nowMs = 3_600_001
        // made[2] was stored at 0 and is now one hour and 1 ms old, so the pool destroys it, emits
        // one Expired change and hands out made[3].
        assertSame(loader.made[3], pool.take())
        assertTrue(loader.made[2].destroyed)
        assertFalse(loader.made[3].destroyed)
        assertEquals(1, changes(PoolChangeReason.Expired).size)
    }

    @Test
    fun failuresBackOffOneLoadAtATimeAndKillThePoolAfterElevenInARow() {
        // Int.MAX_VALUE failures makes every load fail.
        val loader = Loader(100, Int.MAX_VALUE)
        val pool = pool(3, loader)
        val waiting = scope.async { pool.ensurePreloaded(1, null) } // no ad will come
        scope.advanceTimeBy(16_000) // first backoff is 10 s × 2 × jitter in [0.8, 1.2)
        scope.runCurrent()
        // The earliest retry is due at 100 ms plus 16 000 ms, so at 16 000 ms only the three
        // initial loads have run.
        assertEquals(3, loader.calls)
        // Reset so the peak covers only the retry phase, where loads run one at a time despite
        // target 3.
        loader.maxRunning = 0
        // 24 200 ms passes the latest possible retry time (100 ms plus just under 24 000 ms), so
        // exactly one retry has started.
        scope.advanceTimeBy(8_200)
        scope.runCurrent()
        assertEquals(4, loader.calls)

        scope.advanceUntilIdle()
        assertEquals(1, loader.maxRunning)
        // Eleven calls are the three first loads plus eight retries, all failing; each gives one
        // PoolFetched with "network_error" from code -3.
        assertEquals(11, loader.calls)
        val fetched = events.filterIsInstance<AdEvent.PoolFetched>()
        assertEquals(List(11) { "network_error" }, fetched.map { it.primaryErrorCode })
        assertTrue(waiting.isCompleted) // the dead pool releases the waiter

        // Neither refill nor fetchOnDemand starts a load once the pool is dead.
        pool.refill()
        pool.fetchOnDemand()
        scope.advanceUntilIdle()
        assertEquals(11, loader.calls)
    }

    @Test
    fun afterTheBackoffTheRetryCountsTheGapWithoutItsOwnSlot() {
        // Unconfined: a launched gap count runs at once, as it may on the graph's multi-threaded dispatcher.
        val loader = Loader(100, 2)
        SimplePool(PoolId("p"), 2, loader, scope + UnconfinedTestDispatcher(scope.testScheduler), bus, clock)
        scope.advanceUntilIdle()
        assertEquals(4, loader.calls) // two failures, the retry, then the load its success leaves to fill
        // A retry counted both as itself and in the gap would load once more and overfill; four
        // calls and a final size of 2 rule that out.
        assertEquals(2, changes(PoolChangeReason.FetchCompleted).last().size)
    }

    @Test
    fun ensurePreloadedStartsTheMissingLoadsAndReturnsOnTimeout() {
        val loader = Loader(10_000, 0)
        val pool = pool(0, loader)
        // Target 0 loads nothing on its own, so these two 10 s loads come only from
        // ensurePreloaded, which gives up waiting after 500 ms.
        val first = scope.async { pool.ensurePreloaded(2, 500) }
        scope.advanceTimeBy(501)
        assertTrue(first.isCompleted) // timed out without an exception, loads still running
        assertEquals(2, loader.calls)

        val second = scope.async { pool.ensurePreloaded(3, null) } // 3 − 0 queued − 2 in flight
        scope.runCurrent()
        // Only one new load, since the two in flight count toward 3.
        assertEquals(3, loader.calls)
        assertFalse(second.isCompleted)
        scope.advanceUntilIdle()
        assertTrue(second.isCompleted)

        val third = scope.async { pool.ensurePreloaded(4, null) } // 4 − 3 queued − 0 in flight
        scope.runCurrent()
        // It returns at once with three ads queued although its fourth load is still running, so
        // it does not wait for the full count.
        assertTrue(third.isCompleted)
        assertEquals(4, loader.calls)
        val prefetch = events.filterIsInstance<AdEvent.PoolPrefetch>()
        // Each call snapshots the pool as it begins: nothing at first, then 2 in flight, then 3
        // queued.
        assertEquals(listOf(0, 2, 0), prefetch.map { it.inFlightNow })
        assertEquals(listOf(0, 0, 3), prefetch.map { it.poolSizeNow })
        assertEquals(listOf(1, 1, 1), prefetch.map { it.triggeredLoads })
    }

    @Test
    fun destroyDuringALoadDestroysItsHandleAndReleasesTheWaiter() {
        val loader = Loader(1_000, 0)
        val pool = pool(0, loader)
        val waiting = scope.async { pool.ensurePreloaded(1, null) }
        // runCurrent starts the single load, so destroy lands in the middle of its delay.
        scope.runCurrent()
        pool.destroy()
        scope.advanceUntilIdle()
        assertTrue(waiting.isCompleted)
        // The handle that finishes after destroy is destroyed rather than queued, and the waiter
        // returns.
        assertTrue(loader.made.single().destroyed)
        assertFalse(pool.isReady.value)
    }

    @Test
    fun fetchOnDemandOnlyWhenEmptyAndNothingInFlight() {
        val loader = Loader(1_000, 0)
        val pool = pool(0, loader)
        pool.fetchOnDemand()
        // The second call sees a load in flight, so only one load starts.
        pool.fetchOnDemand()
        scope.advanceUntilIdle()
        assertEquals(1, loader.calls)
        // With one ad queued, a further call starts nothing.
        pool.fetchOnDemand()
        scope.advanceUntilIdle()
        assertEquals(1, loader.calls)
    }

    @Test
    fun setTargetEmitsTargetChangedAndRefillsOnlyWhenChanged() {
        val loader = Loader(100, 0)
        val pool = pool(1, loader)
        scope.advanceUntilIdle()
        pool.setTarget(3)
        scope.advanceUntilIdle()
        // Raising the target from 1 to 3 loads two more.
        assertEquals(3, loader.calls)
        val changed = AdEvent.PoolChanged(PoolId("p"), 1, 3, 0, PoolChangeReason.TargetChanged)
        assertEquals(listOf(changed), changes(PoolChangeReason.TargetChanged))

        // Setting the same target again gives no event and no load.
        pool.setTarget(3)
        scope.advanceUntilIdle()
        assertEquals(1, changes(PoolChangeReason.TargetChanged).size)
        assertEquals(3, loader.calls)
    }
}
