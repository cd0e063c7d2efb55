package expo.modules.applovin.core.pool

import android.os.SystemClock
import android.util.Log
import expo.modules.applovin.core.SIMPLE_POOL_BASE_DELAY_MS
import expo.modules.applovin.core.SIMPLE_POOL_JITTER_RATIO
import expo.modules.applovin.core.SIMPLE_POOL_MAX_DELAY_MS
import expo.modules.applovin.core.SIMPLE_POOL_MAX_RETRIES
import expo.modules.applovin.core.SIMPLE_POOL_MULTIPLIER
import expo.modules.applovin.core.SIMPLE_POOL_TTL_MS
import expo.modules.applovin.core.ads.AdHandle
import expo.modules.applovin.core.bus.EventBus
import expo.modules.applovin.core.ports.Clock
import expo.modules.applovin.core.types.AdEvent
import expo.modules.applovin.core.types.FetchOutcome
import expo.modules.applovin.core.types.FetchReason
import expo.modules.applovin.core.types.PoolChangeReason
import expo.modules.applovin.core.types.PoolDestroyReason
import expo.modules.applovin.core.types.PoolId
import expo.modules.applovin.core.types.ResponseId
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Пул single-load'ов для одного poolId. Каждый конкретный формат задаёт только
 * [SingleLoader] — suspend функцию, делающую одну fetch-попытку в свой SDK.
 *
 * Все переходы (`PoolFetched`/`PoolPrefetch`/`PoolChanged`/`PoolDestroyed`)
 * эмитятся в [bus] — подписчики видят lifecycle пула в одном потоке.
 *
 * Семантика:
 *  - **Lifecycle [kind]** — `Active` после конструктора. [destroy] переводит в
 *    `Dead` и вычищает queue. В `Dead` пул также уходит после permanent-ошибки
 *    или больше чем 10 ошибок подряд.
 *  - **FIFO queue с TTL** (1 час): просроченные handle'ы destroy'ятся при purge
 *    и на [take].
 *  - **Backoff**: при неудачной single-load'е failure НЕ возвращается наружу, а
 *    внутри пула растёт backoff-окно (×2 на ошибку, cap 5 мин, jitter ±20 %).
 *    Пока есть ошибки, одновременно идёт не больше одного load'а.
 *
 * Concurrency: source of truth — [queue] + [inFlight] под [mutex].
 */
internal class SimplePool<H : AdHandle>(
  val poolId: PoolId,
  target: Int,
  private val loader: SingleLoader<H>,
  private val scope: CoroutineScope,
  private val bus: EventBus,
  private val clock: Clock,
) : AdPool<H> {
  companion object {
    private const val NO_FILL_CODE = -1
    private const val NETWORK_ERROR_CODE = -3
    private const val NETWORK_TIMEOUT_CODE = -5

    /** Коды ошибок, после которых пул сразу уходит в [Kind.Dead]. Пусто по умолчанию. */
    internal val PERMANENT_ERROR_CODES: Set<Int> = emptySet()
    /** NO_FILL — не путать с оффлайн'ом; ретраим с backoff. */
    internal val NO_FILL_CODES: Set<Int> = setOf(NO_FILL_CODE)
  }

  /** Состояние жизни пула. */
  private enum class Kind {
    Active,
    Dead,
  }

  private data class Entry<H>(
    val handle: H,
    val expiresAt: Long,
  )

  private data class BackoffState(
    val errorCount: Int = 0,
    val delayMs: Long = SIMPLE_POOL_BASE_DELAY_MS,
  )

  private var target: Int = target

  private val kind = MutableStateFlow(Kind.Active)

  /**
   * Сеть и foreground — независимые условия, без которых load не стартует
   * (см. [canLoad]).
   */
  private val online = MutableStateFlow(true)
  private val foreground = MutableStateFlow(true)

  /** `kind == Active && online && foreground`; [runOneLoad] ждёт, пока условие выполнится. */
  private val canLoad: StateFlow<Boolean> =
    combine(kind, online, foreground) { k, o, f -> k == Kind.Active && o && f }
      .stateIn(scope, SharingStarted.Eagerly, initialValue = true)

  /**
   * Backoff-окно. Меняется из loader-job'ов вне [mutex], поэтому только через
   * [MutableStateFlow.update] (атомарный CAS).
   */
  private val backoff = MutableStateFlow(BackoffState())

  private val mutex = Mutex()
  private val queue = ArrayDeque<Entry<H>>()
  private var inFlight: Int = 0
  private val retryScheduled = AtomicBoolean(false)

  private val _isReady = MutableStateFlow(false)
  override val isReady: StateFlow<Boolean> = _isReady.asStateFlow()

  private val TAG = "ExpoAdmob.SimplePool"

  init {
    // A negative target throws IllegalArgumentException. With target 0 no load starts until
    // setTarget or ensurePreloaded.
    require(target >= 0) { "target must be >= 0, got $target" }
    // Стартовый fetch через triggerLoadIfNeeded — только если пулу что-то нужно.
    if (target > 0) triggerLoadIfNeeded()
  }

  private fun errorCodeString(code: Int): String = when (code) {
    NO_FILL_CODE -> "no_fill"
    NETWORK_ERROR_CODE -> "network_error"
    NETWORK_TIMEOUT_CODE -> "timeout"
    else -> "internal"
  }

  /**
   * `take` берёт первый живой handle из очереди. Просроченные destroy'им с
   * событием `Expired` — на случай, если take попал в окно между expiry и
   * следующим purge.
   *
   * После взятия зовёт [triggerLoadIfNeeded], который посчитает дыру
   * `target − size − inFlight` и запустит новые load'ы.
   */
  override fun take(): H? {
    // take is not suspend, so the calling thread blocks until the mutex is free.
    val taken = runBlocking {
      mutex.withLock {
        val now = clock.now().toEpochMilliseconds()
        var chosen: Entry<H>? = null
        while (queue.isNotEmpty()) {
          val e = queue.removeFirst()
          // The comparison is strict, so an entry whose expiresAt equals now is still handed out.
          if (now > e.expiresAt) {
            try {
              e.handle.destroy()
            } catch (_: Throwable) {
              // ошибки destroy игнорируем
            }
            bus.emit(
              AdEvent.PoolChanged(
                pool = poolId,
                size = queue.size,
                target = target,
                pending = inFlight,
                reason = PoolChangeReason.Expired,
              ),
            )
            continue
          }
          chosen = e
          break
        }
        // isReady reflects the queue after removal, so taking the last handle sets it to false.
        _isReady.value = queue.isNotEmpty()
        chosen
      }
    }
    if (taken != null) {
      val qSizeNow = runBlocking { mutex.withLock { queue.size } }
      bus.emit(
        AdEvent.PoolChanged(
          pool = poolId,
          size = qSizeNow,
          target = target,
          pending = inFlight,
          reason = PoolChangeReason.Acquired,
        ),
      )
      Log.i(TAG, "take[$poolId]: handle=${taken.handle.responseId.value}, queue=${runBlocking { mutex.withLock { queue.size } }}")
    } else {
      Log.i(TAG, "take[$poolId]: queue empty")
    }
    // След. fetch — стартуем здесь, дыра до target.
    triggerLoadIfNeeded()
    return taken?.handle
  }

  /**
   * Учитывает дыру `target − size − inFlight` и заводит это число load-job'ов.
   * Idempotent: повторный вызов при уже наполненной очереди — no-op.
   *
   * Перед расчётом — eager purge: просроченные handle'ы destroy'ятся сейчас,
   * чтобы не занимать FIFO-позиции.
   */
  private fun triggerLoadIfNeeded() {
    if (kind.value != Kind.Active) return
    scope.launch {
      val toStart = mutex.withLock {
        val purged = purgeExpiredLocked()
        if (purged > 0) {
          Log.i(TAG, "triggerLoadIfNeeded[$poolId]: purged $purged expired entries")
        }
        val gap = (target - queue.size - inFlight).coerceAtLeast(0)
        // Пока backoff активен (есть ошибки), в полёте держим не больше одного load'а.
        val effectiveGap = when {
          backoff.value.errorCount <= 0 -> gap
          else -> minOf(gap, (1 - inFlight).coerceAtLeast(0))
        }
        // inFlight is reserved under the lock before any load is launched. Without this,
        // concurrent triggers would see the same gap and start duplicate loads.
        inFlight += effectiveGap
        effectiveGap
      }
      if (toStart > 0) {
        Log.i(TAG, "triggerLoadIfNeeded[$poolId]: toStart=$toStart, target=$target, errorCount=${backoff.value.errorCount}")
        launchLoads(toStart)
      }
    }
  }

  private fun launchLoads(count: Int) {
    repeat(count) {
      scope.launch {
        try {
          runOneLoad()
        } finally {
          // This releases the slot reserved by the caller. It runs on success, on failure, on an
          // early return and on cancellation, so inFlight never leaks.
          mutex.withLock { inFlight -= 1 }
        }
        // Дыру считаем уже без слота этого load'а (после успеха или выдержки backoff).
        triggerLoadIfNeeded()
      }
    }
  }

  private fun purgeExpiredLocked(): Int {
    val now = clock.now().toEpochMilliseconds()
    val it = queue.iterator()
    var n = 0
    while (it.hasNext()) {
      val e = it.next()
      if (now > e.expiresAt) {
        it.remove()
        try {
          e.handle.destroy()
        } catch (_: Throwable) {
          // ошибки destroy игнорируем
        }
        n += 1
      }
    }
    if (n > 0) {
      // Вызывается под `mutex.withLock`; bus.emit не suspend.
      _isReady.value = queue.isNotEmpty()
      bus.emit(
        AdEvent.PoolChanged(
          pool = poolId,
          size = queue.size,
          target = target,
          pending = inFlight,
          reason = PoolChangeReason.Expired,
        ),
      )
    }
    return n
  }

  /**
   * Тело ОДНОГО load→(success|error)→retry-цикла. Каждый job = один load-вызов
   * бэкенда. Если load упал, job эмитит [FetchOutcome.ERROR] /
   * [FetchOutcome.NO_FILL] и либо переводит пул в Dead, либо (если retry ещё не
   * запланирован) ждёт backoff через [delay], держа свой слот. Затем [launchLoads]
   * освобождает слот и зовёт [triggerLoadIfNeeded].
   * Все мутации queue/inFlight — через [mutex].
   *
   * Каждая попытка (успех или провал) → `PoolFetched` + `PoolChanged`.
   */
  private suspend fun runOneLoad() {
    // Ждём, пока пул активен, есть сеть и приложение в foreground.
    canLoad.first { it }
    // canLoad is derived from kind in scope, so it can still read true after kind has become Dead.
    // Checking kind directly stops a load from starting on a dead pool.
    if (kind.value != Kind.Active) return
    val started = SystemClock.elapsedRealtime()
    val queueSizeBefore = mutex.withLock { queue.size }
    // This is the 1-based attempt number within the current error streak. It is also reported on
    // success, where it is 1 if the previous attempt succeeded.
    val errorIndex = backoff.value.errorCount + 1
    try {
      val h = loader.load()
      val dur = SystemClock.elapsedRealtime() - started
      val queued = mutex.withLock {
        // A pool destroyed while the load ran has drained its queue already: the handle goes
        // nowhere and is destroyed below.
        if (kind.value != Kind.Active) return@withLock false
        // The TTL is 3_600_000 ms (1 hour) from the time the handle is enqueued, measured in Clock
        // epoch millis.
        queue.addLast(Entry(h, clock.now().toEpochMilliseconds() + SIMPLE_POOL_TTL_MS))
        _isReady.value = true
        true
      }
      if (!queued) {
        runCatching { h.destroy() }
        return
      }
      // A success clears the whole backoff. The following triggerLoadIfNeeded therefore fills the
      // full gap again.
      backoff.update { BackoffState() }
      val queueSizeAfter = mutex.withLock { queue.size }
      Log.i(TAG, "runOneLoad[$poolId]: FULL_FILL, handle=${h.responseId.value}, queue=$queueSizeAfter")
      bus.emit(
        AdEvent.PoolFetched(
          pool = poolId,
          reason = FetchReason.AUTO_REFILL,
          attempt = errorIndex,
          requested = 1,
          loaded = 1,
          failed = 0,
          durationMs = dur,
          outcome = FetchOutcome.FULL_FILL,
          primaryErrorCode = null,
          poolSizeBefore = queueSizeBefore,
        ),
      )
      bus.emit(
        AdEvent.PoolChanged(
          pool = poolId,
          size = mutex.withLock { queue.size },
          target = target,
          pending = mutex.withLock { (inFlight - 1).coerceAtLeast(0) },
          reason = PoolChangeReason.FetchCompleted,
        ),
      )
    } catch (e: AdLoadException) {
      val dur = SystemClock.elapsedRealtime() - started
      val isFatal = e.code in PERMANENT_ERROR_CODES
      val isNoFill = e.code in NO_FILL_CODES
      // Each failure doubles the delay and applies jitter, capped at 300_000 ms. Jitter compounds
      // because each step multiplies the previous jittered value. For example, 10_000 × 2 × 0.9 =
      // 18_000, then 18_000 × 2 × 1.1 = 39_600.
      backoff.update {
        it.copy(
          errorCount = it.errorCount + 1,
          delayMs = (it.delayMs * SIMPLE_POOL_MULTIPLIER * jitter())
            .toLong()
            .coerceAtMost(SIMPLE_POOL_MAX_DELAY_MS),
        )
      }
      val bs = backoff.value
      val outcome = if (isNoFill) FetchOutcome.NO_FILL else FetchOutcome.ERROR
      val errorReason = if (isNoFill) "no_fill" else errorCodeString(e.code)
      Log.w(
        TAG, "runOneLoad[$poolId]: $outcome, code=${e.code}, attempt=$errorIndex, " +
        "isPermanent=$isFatal, nextDelay=${bs.delayMs}ms",
      )
      bus.emit(
        AdEvent.PoolFetched(
          pool = poolId,
          reason = FetchReason.AUTO_REFILL,
          attempt = errorIndex,
          requested = 1,
          loaded = 0,
          failed = 1,
          durationMs = dur,
          outcome = outcome,
          primaryErrorCode = errorReason,
          poolSizeBefore = queueSizeBefore,
        ),
      )

      // `PoolChanged(FetchCompleted)` после каждого PoolFetched, failure включительно.
      bus.emit(
        AdEvent.PoolChanged(
          pool = poolId,
          size = mutex.withLock { queue.size },
          target = target,
          pending = mutex.withLock { (inFlight - 1).coerceAtLeast(0) },
          reason = PoolChangeReason.FetchCompleted,
        ),
      )

      // errorCount counts consecutive failures because any success resets it, so the 11th failure
      // in a row moves the pool to Dead. PERMANENT_ERROR_CODES is empty, so for now this count is
      // the only route to Dead from here.
      if (isFatal || bs.errorCount > SIMPLE_POOL_MAX_RETRIES) {
        Log.w(TAG, "runOneLoad[$poolId]: переход в Dead (isPermanent=$isFatal, errorCount=${bs.errorCount})")
        kind.value = Kind.Dead
        return
      }

      // Одна retry-job на пул в момент времени.
      if (!retryScheduled.compareAndSet(false, true)) return
      delay(bs.delayMs)
      // The flag is cleared before the slot is released and the gap counted in launchLoads, so
      // that a failure in the next load can schedule its own retry.
      retryScheduled.set(false)
    }
  }

  /**
   * 1 + (r − 0.5) × 0.4 with r in [0, 1) gives a multiplier in [0.8, 1.2).
   */
  private fun jitter(): Double {
    // ±20% jitter: множитель в [0.8, 1.2).
    return 1.0 + (Random.nextDouble() - 0.5) * SIMPLE_POOL_JITTER_RATIO * 2
  }

  /** Переходит в [Kind.Dead]. Все handle'ы в queue destroy'атся. */
  override fun destroy() {
    Log.i(TAG, "destroy[$poolId]")
    // Dead is set first so that new triggers return early and waiting loads do not proceed past
    // canLoad.
    kind.value = Kind.Dead
    // Дрейн queue идёт на scope.launch — destroy не suspend, а mutex нужен.
    scope.launch {
      mutex.withLock {
        for (e in queue) {
          try {
            e.handle.destroy()
          } catch (_: Throwable) {
          }
        }
        queue.clear()
        _isReady.value = false
      }
    }
    // This is emitted immediately, possibly before the launched drain has destroyed the queued
    // handles.
    bus.emit(AdEvent.PoolDestroyed(pool = poolId, reason = PoolDestroyReason.RECONFIGURE))
  }

  override fun returnAlive(handle: H) {
    Log.i(TAG, "returnAlive[$poolId]: no-op (SimplePool не принимает handle обратно), handle=${handle.responseId.value}")
  }

  override fun evictAndRefill(responseId: ResponseId) {
    Log.i(TAG, "evictAndRefill[$poolId]: no-op (SimplePool монотонный), responseId=${responseId.value}")
  }

  override fun fetchOnDemand() {
    // Один немедленный fetch, только если очередь пуста и ни один load не идёт.
    if (kind.value != Kind.Active) return
    scope.launch {
      val start = mutex.withLock {
        // The slot is reserved inside the lock, just as in triggerLoadIfNeeded. The load starts
        // only when nothing is queued and nothing is in flight.
        if (queue.isEmpty() && inFlight <= 0) { inFlight += 1; true } else false
      }
      if (start) {
        Log.i(TAG, "fetchOnDemand[$poolId]: запускаем on-demand load")
        launchLoads(1)
      } else {
        Log.i(TAG, "fetchOnDemand[$poolId]: skip — queue или inFlight не пусты")
      }
    }
  }

  override suspend fun ensurePreloaded(count: Int, timeoutMs: Long?) {
    require(count > 0) { "count must be > 0, got $count" }
    if (kind.value != Kind.Active) return
    val (qSizeBefore, inFlightBefore, started) = mutex.withLock {
      val purged = purgeExpiredLocked()
      if (purged > 0) {
        Log.i(TAG, "ensurePreloaded[$poolId]: purged $purged expired entries")
      }
      val qSizeBefore = queue.size
      val inFlightBefore = inFlight
      // delta ignores target and the backoff limit. For example, with count 3, queue 1 and
      // inFlight 1, one load starts.
      val delta = (count - qSizeBefore - inFlightBefore).coerceAtLeast(0)
      inFlight += delta
      Triple(qSizeBefore, inFlightBefore, delta)
    }
    bus.emit(
      AdEvent.PoolPrefetch(
        pool = poolId,
        requestedCount = count,
        poolSizeNow = qSizeBefore,
        inFlightNow = inFlightBefore,
        triggeredLoads = if (started > 0) 1 else 0,
        timeoutMs = timeoutMs,
      ),
    )
    // The method returns without waiting only when enough handles are already queued. Otherwise it
    // waits for isReady, which turns true on the first queued handle rather than on count, or for
    // the pool to turn Dead (destroyed, or too many failures), which no handle follows. On timeout
    // it returns normally without an exception.
    if (qSizeBefore >= count) return
    if (started > 0) launchLoads(started)
    val readyOrDead = combine(isReady, kind) { ready, k -> ready || k == Kind.Dead }
    // Ждём готовности пула (с таймаутом, если он задан).
    if (timeoutMs == null) {
      readyOrDead.first { it }
    } else {
      withTimeoutOrNull(timeoutMs) {
        readyOrDead.first { it }
      }
    }
  }

  override fun refill() {
    triggerLoadIfNeeded()
  }

  /** Меняет целевой размер очереди и при изменении эмитит `TargetChanged` и запускает refill. */
  fun setTarget(newTarget: Int) {
    require(newTarget >= 0) { "target must be >= 0, got $newTarget" }
    if (kind.value != Kind.Active) return
    scope.launch {
      val (oldTarget, size, inFlightNow) = mutex.withLock {
        val old = target
        // target is written under the mutex so triggerLoadIfNeeded computes the gap against a
        // consistent value. Lowering target does not evict queued handles.
        target = newTarget
        Triple(old, queue.size, inFlight)
      }
      // An unchanged target emits nothing and starts nothing, though the value has already been
      // written.
      if (oldTarget == newTarget) return@launch
      Log.i(TAG, "setTarget[$poolId]: $oldTarget → $newTarget (size=$size, inFlight=$inFlightNow)")
      bus.emit(
        AdEvent.PoolChanged(
          pool = poolId,
          size = size,
          target = newTarget,
          pending = inFlightNow,
          reason = PoolChangeReason.TargetChanged,
        ),
      )
      triggerLoadIfNeeded()
    }
  }

  override fun onForeground() {
    Log.i(TAG, "onForeground[$poolId]")
    foreground.value = true
    triggerLoadIfNeeded()
  }

  override fun onBackground() {
    Log.i(TAG, "onBackground[$poolId]")
    // Loads already running continue. New runOneLoad calls wait on canLoad until onForeground.
    foreground.value = false
  }

  override fun onNetworkOnline() {
    Log.i(TAG, "onNetworkOnline[$poolId]")
    online.value = true
    triggerLoadIfNeeded()
  }
}
