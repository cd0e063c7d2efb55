/*
 * Waits for one pool's on-demand fetch to succeed, then gives a native ad handle to the caller.
 * start subscribes to the graph's event bus, requests the fetch and waits for a full or partial
 * fill of that pool. On the main thread it then checks visibility and whether a handle is already
 * held before taking one. If the take comes back empty, it calls start again, up to maxAttempts.
 * cancel resets the attempt counter.
 */
package expo.modules.applovin.applovin.bridge

import android.util.Log

import expo.modules.applovin.AppLovinGraph
import expo.modules.applovin.core.ads.NativeAdHandle
import expo.modules.applovin.core.types.AdEvent
import expo.modules.applovin.core.types.FetchOutcome
import expo.modules.applovin.core.types.PoolId

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class OnDemandFetchController(
  private val graph: AppLovinGraph,
  private val isStillVisible: () -> Boolean,
  private val hasActiveHandle: () -> Boolean,
  private val onHandleReady: (NativeAdHandle, PoolId) -> Unit,
  private val placementProvider: () -> String? = { null },
  private val maxAttempts: Int = DEFAULT_MAX_ATTEMPTS,
) {
  @Volatile private var job: Job? = null
  // Counts starts since the last success or cancel.
  @Volatile private var attempts = 0

  fun start(id: PoolId) {
    // With the default of 3, the fourth start in a row only logs and returns.
    if (attempts >= maxAttempts) {
      Log.w(TAG, "start: исчерпан лимит попыток ($maxAttempts) для pool=$id")
      return
    }
    attempts++
    Log.d(TAG, "start: попытка #$attempts для pool=$id")

    // Only one wait runs at a time, so the newest start replaces any older one.
    job?.cancel()
    job = graph.scope.launch {
      try {
        // The fetch is requested only once the subscription is active, so the result event is not missed.
        graph.bus.eventsLive
          .onSubscription { graph.fetchOnDemand(id) }
          .filter { it is AdEvent.PoolFetched && it.pool == id }
          .filter { ev ->
            ev is AdEvent.PoolFetched &&
              (ev.outcome == FetchOutcome.FULL_FILL ||
                ev.outcome == FetchOutcome.PARTIAL_FILL)
          }
          .first()
        Log.d(TAG, "start: получили PoolFetched(success) для pool=$id, переключаемся на Main")

        // The visibility and handle callbacks run on the main thread, and so does onHandleReady.
        withContext(Dispatchers.Main.immediate) {
          if (!isStillVisible()) {
            Log.d(TAG, "start: view уже не в viewport, bind пропущен")
            job = null
            return@withContext
          }
          if (hasActiveHandle()) {
            Log.d(TAG, "start: handle уже взят, bind пропущен")
            job = null
            return@withContext
          }
          val handle = graph.takeNative(id, placementProvider())
          if (handle != null) {
            Log.i(TAG, "start: handle получен (попытка #$attempts)")
            attempts = 0
            job = null
            onHandleReady(handle, id)
          } else {
            Log.d(TAG, "start: takeNative null, повторяем fetch")
            // job is cleared first, so the nested start does not cancel this running coroutine
            // through job?.cancel().
            job = null
            start(id)
          }
        }
      } catch (_: CancellationException) {
        // Cancellation from cancel or from a newer start ends here, with only a log line.
        Log.d(TAG, "start: отменена для pool=$id")
      }
    }
  }

  fun cancel(reason: String) {
    // Reset even with no job left, e.g. after the attempts ran out.
    attempts = 0
    val current = job ?: return
    Log.d(TAG, "cancel ($reason)")
    current.cancel()
    job = null
  }

  // This is false after a bind, a skipped bind or a cancel.
  fun isActive(): Boolean = job != null

  private companion object {
    const val TAG = "ExpoAdmob.OnDemand"
    const val DEFAULT_MAX_ATTEMPTS = 3
  }
}
